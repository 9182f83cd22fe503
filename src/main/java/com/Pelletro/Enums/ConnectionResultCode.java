/*
 * Pairs Success and Failure with byte codes 1 and 0, held in the public code field.
 */
package com.Pelletro.Enums;

public enum ConnectionResultCode {
    Success((byte)1),
    Failure((byte)0);

    public byte code = 0x00;
    ConnectionResultCode(byte code) { this.code = code; }
}
