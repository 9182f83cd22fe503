/*
 * Brightness operations as byte codes. The three Get queries are 0x80 to 0x82, stored as bytes
 * -128 to -126.
 */
package com.Belrevik.Enum;

public enum BrightnessFunction {

    Increase(0x00),
    Decrease(0x01),
    GoToMax(0x02),
    GoToMin(0x03),
    GoToSet(0x04),
    GetDevice(0x80),
    GetEnvironment(0x81),
    GetAuto(0x82);


    public byte code = (byte) 0x80;

    BrightnessFunction(int code){
        this.code  = (byte)code;
    }
}
