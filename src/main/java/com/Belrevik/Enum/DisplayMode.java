/*
 * Selects menu (0) or list (1) presentation for navigation requests.
 */
package com.Belrevik.Enum;

public enum DisplayMode {
    Menu(0x00),
    List(0x01);

    public byte code = 0x00;

    DisplayMode(int code){
        this.code  = (byte)code;
    }
}
