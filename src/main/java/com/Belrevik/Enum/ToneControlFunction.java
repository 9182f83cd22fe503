/*
 * Tone functions Stop, Start, Disable and Enable, with codes equal to their ordinals 0 to 3.
 */
package com.Belrevik.Enum;

public enum ToneControlFunction {
    Stop(0x00),
    Start(0x01),
    Disable(0x02),
    Enable(0x03);

    public byte code = 0x00;

    ToneControlFunction(int code){
        this.code  = (byte)code;
    }
}
