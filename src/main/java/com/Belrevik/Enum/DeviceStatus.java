/*
 * Device status values held as shorts, so FatalError 0x0080 stays a positive 128.
 */
package com.Belrevik.Enum;

public enum DeviceStatus {
    PowerUpSuccess(0x0000),
    FatalError(0x0080);

    public short code = 0x0000;

    DeviceStatus(int code){
        this.code  = (short) code;
    }
}
