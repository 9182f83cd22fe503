/*
 * Three byte-order choices: little-endian, big-endian, and a Determine option.
 */
package com.Pelletro.Enums;

public enum ByteOrder {
    Determine,
    LittleEndian,
    BigEndian
}
