/*
 * Seven text regions with byte codes 0x00 to 0x06 in declaration order, so each code equals that
 * constant's ordinal.
 */
package com.Belrevik.Enum;

public enum DisplayRegionDataField {
    Overlay_Text(0x00),
    Primary_Text(0x01),
    Secondary_Text(0x02),
    Tertiary_Text(0x03),
    Quarternary_Text(0x04),
    Quinary_Text(0x05),
    Senary_Text(0x06)
    ;
    public byte code = 0x00;

    DisplayRegionDataField(int code){
        this.code  = (byte)code;
    }
}
