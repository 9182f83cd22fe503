/*
 * A single battery function, whose code 0x80 is stored as byte -128.
 */
package com.Belrevik.Enum;

public enum BattryLevelFunction {
    GET_BATT_STATUS(0x80),
    ;

    public byte code = (byte) 0x80;

    BattryLevelFunction(int code){
        this.code  = (byte)code;
    }
}
