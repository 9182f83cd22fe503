/*
 * Kind of accessor read from a method's Property annotation.
 */
package com.Pelletro.Serialization;

public enum PropertyType {
	Getter,
	Setter
	
	
}
