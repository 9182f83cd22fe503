/*
 * Device init message kinds as byte codes 0, 1 and 2.
 */
package com.Belrevik.Enum;

public enum DeviceInitType {
    DeviceInitStatus(0x00),
    DeviceInitComplete(0x01),
    DeviceInitStatusUpdate(0x02);

    public byte code = 0x00;

    DeviceInitType(int code){
        this.code  = (byte)code;
    }
}
