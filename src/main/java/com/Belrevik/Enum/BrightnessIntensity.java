/*
 * Nine brightness levels mapped to byte codes 0x00 to 0xFF. Values from 0xAA up become negative
 * bytes, so 0xFF is stored as -1.
 */
package com.Belrevik.Enum;

public enum BrightnessIntensity {
    Level_0_Off(0x00),
    Level_1(0x11),
    Level_2_Low(0x55),
    Level_3(0x66),
    Level_4(0x77),
    Level_5_Medium(0xAA),
    Level_6(0xBB),
    Level_7(0xCC),
    Level_8_High(0xFF);


    public byte code = (byte) 0x80;

    BrightnessIntensity(int code){
        this.code  = (byte)code;
    }
}
