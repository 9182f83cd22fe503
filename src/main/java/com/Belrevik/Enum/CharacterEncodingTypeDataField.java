/*
 * Two character encodings, ISOLatin1 and UCS2BE, with byte codes 0 and 1.
 */
package com.Belrevik.Enum;

public enum CharacterEncodingTypeDataField {
    ISOLatin1(0x00),
    UCS2BE(0x01);

    public byte code = 0x00;

    CharacterEncodingTypeDataField(int code){
        this.code  = (byte)code;
    }
}
