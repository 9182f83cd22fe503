package com.Belrevik.Enum;

/**
 * Attribute codes of the attribute/value pairs in a device descriptor. Xcmp reads the Display
 * value of the radio's DEVINITSTS from the second pair.
 */
public enum XcmpDeviceAttribute {
    DeviceFamily(0x00),
    Display(0x02);

    public byte code = 0x00;

    XcmpDeviceAttribute(int code) {
        this.code = (byte) code;
    }
}
