/*
 * Radio status conditions as byte codes. SendXcmpRssiRequest uses ReadRssi, whose code is 0x02.
 */
package com.Belrevik.Enum;

public enum StatusCondition {
    ReadRssi(0x02),
    ReadModelNumber(0x07),
    ReadSerialNumber(0x08),
    ReadElectronicSerialNumber(0x09),
    ReadCurrentSignalingMode(0x0D),
    ReadRadioID(0x0E);

    public byte code = 0x02;

    StatusCondition(int code){
        this.code  = (byte)code;
    }
}
