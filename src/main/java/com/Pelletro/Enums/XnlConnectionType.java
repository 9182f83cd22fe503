/*
 * Tags TCP, USB and serial links with byte codes 0, 1 and 2.
 */
package com.Pelletro.Enums;

public enum XnlConnectionType {
    Tcp((byte)0x00),
    Usb((byte)0x01),
    Serial((byte)0x02);

    public byte code = 0x00;
    XnlConnectionType(byte code) { this.code = code; }
}
