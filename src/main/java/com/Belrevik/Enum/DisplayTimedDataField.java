/*
 * Display timing values held as shorts: Permanent is 0, and Default's 0xFFFF is stored as -1.
 */
package com.Belrevik.Enum;

public enum DisplayTimedDataField {
    Permanent(0x0000),
    Default(0xFFFF);

    public short code = 0x0000;

    DisplayTimedDataField(int code){
        this.code  = (short)code;
    }
}
