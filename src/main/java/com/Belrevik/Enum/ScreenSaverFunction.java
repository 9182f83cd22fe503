/*
 * Screen saver functions as byte codes; the State query's 0x80 code is stored as byte -128.
 */
package com.Belrevik.Enum;

public enum ScreenSaverFunction {
    Device_ScreenSaver_Suspend(0x00),
    Device_ScreenSaver_Reset(0x01),
    Device_ScreenSaver_State(0x80);

    public byte code = 0x00;

    ScreenSaverFunction(int code){
        this.code  = (byte)code;
    }
}
