package com.Belrevik.Messages;

import com.Belrevik.Enum.BrightnessFunction;
import com.Belrevik.Enum.BrightnessIntensity;

public class XcmpBrightnessRequest extends XcmpMessage {

    public BrightnessFunction Function;
    public BrightnessIntensity Intensity;

    /**
     * Brightness Request
     * This message is sent to the mobile to control the brightness
     * of the display and LEDs.
     */


    public XcmpBrightnessRequest()
    {
        opcode = com.Belrevik.Enum.XcmpOpcode.BRIGHTNESSREQ.code;
    }

    public XcmpBrightnessRequest(BrightnessFunction brightnessFunc, BrightnessIntensity intensity)
    {
        Function = brightnessFunc;
        Intensity = intensity;
    }

    /**
     * The two opcode bytes plus one byte each for function and intensity: 2+1+1 = 4.
     */
    @Override
    public short getLength() {
        return 4;
    }
}
