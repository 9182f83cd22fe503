/*
 * Display text regions 0 to 6 plus RegionF, whose 0xFF code is stored as byte -1.
 */
package com.Belrevik.Enum;

public enum DispTxtToken {
    Region0(0x00),
    Region1(0x01),
    Region2(0x02),
    Region3(0x03),
    Region4(0x04),
    Region5(0x05),
    Region6(0x06),
    RegionF(0xFF)
    ;
    public byte code = 0x00;

    DispTxtToken(int code){
        this.code  = (byte)code;
    }
}
