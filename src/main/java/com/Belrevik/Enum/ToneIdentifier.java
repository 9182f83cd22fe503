/*
 * A single tone ID, TalkPermit, held as the short 0x0003.
 */
package com.Belrevik.Enum;

public enum ToneIdentifier {
    TalkPermit(0x0003);

    public short code = 0x0003;

    ToneIdentifier(int code){
        this.code  = (short)code;
    }
}
