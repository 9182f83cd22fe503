/*
 * Version info selectors as byte codes. The two option board values 0x81 and 0x80 become bytes
 * -127 and -128, and they are declared out of numeric order.
 */
package com.Belrevik.Enum;

public enum VerInfoDeviceType {
    HostSoftware(0x00),
    DSPSW(0x10),
    RegionalInformation(0x47),
    RFBand(0x63),
    PowerLevel(0x65),
    FlashSize(0x6D),
    ControlHead1Application(0x70),
    OptionBoardFirmwareVersion(0x81),
    OptionBoardHardwareVersion(0x80);

    public byte code = 0x00;

    VerInfoDeviceType(int code){
        this.code  = (byte)code;
    }
}
