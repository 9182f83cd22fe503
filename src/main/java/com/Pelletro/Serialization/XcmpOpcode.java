package com.Pelletro.Serialization;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Binds a message class to the XCMP opcode it is built from; Xcmp reads it at runtime.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface XcmpOpcode {
	com.Belrevik.Enum.XcmpOpcode Opcode();
}
