/*
 * Device kinds as byte codes 0x00 to 0x0B. The value 0x08 has no entry, so no constant carries it.
 */
package com.Belrevik.Enum;

public enum DeviceType {
    UnknownDevice(0x00),
    RFTransceiver(0x01),
    ControlHead(0x02),
    SirenPA(0x03),
    VRS(0x04),
    TRC_Consolette(0x05),
    VehicularAdapter(0x06),
    OptionBoard(0x07),
    ExternalMic(0x09),
    IPPeripheral(0x0A),
    NonIPPeripheral(0x0B);

    public byte code = 0x00;

    DeviceType(int code) {
        this.code = (byte) code;
    }
}
