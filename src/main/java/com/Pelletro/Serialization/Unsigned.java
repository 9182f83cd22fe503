/*
 * Runtime annotation for fields that holds a Class value in Type.
 */
package com.Pelletro.Serialization;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface Unsigned {
	Class Type();
	
	
}
