/*
 * Runtime field annotation; Order links the field to methods with the same PropertyField number.
 */
package com.Pelletro.Serialization;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface StructField {
	int Order();
	
	
}
