/*
 * Display classes with byte codes 1 to 4; no constant uses 0.
 */
package com.Belrevik.Enum;

public enum ClassDataField {
    HomeScreen(0x01),
    GroupCall(0x02),
    Menu(0x03),
    MomentaryDisplays(0x04);


    public byte code = 0x01;

    ClassDataField(int code){
        this.code  = (byte)code;
    }
}
