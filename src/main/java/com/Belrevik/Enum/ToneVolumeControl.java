/*
 * Tone volume choices as byte codes: Current is 0 and MaxVolume is 2, and no constant uses 1.
 */
package com.Belrevik.Enum;

public enum ToneVolumeControl {
    Current(0x00),
    MaxVolume(0x02);

    public byte code = 0x00;

    ToneVolumeControl(int code){
        this.code  = (byte)code;
    }
}
