/*
 * Builds a brightness request with two enum parameters, a function and an intensity, serialized in
 * that order as fields 2 and 3. The two-argument constructor first runs the no-argument one to set
 * the opcode, then stores both values. No setters are declared, so the values come from the
 * constructor or from direct field access.
 */
package com.Belrevik.Messages;

import com.Belrevik.Enum.BrightnessFunction;
import com.Belrevik.Enum.BrightnessIntensity;
import com.Pelletro.Serialization.Property;
import com.Pelletro.Serialization.PropertyField;
import com.Pelletro.Serialization.PropertyType;
import com.Pelletro.Serialization.StructField;

public class XcmpBrightnessRequest extends XcmpMessage {

    @StructField(Order = 2)
    public BrightnessFunction Function;
    @StructField(Order = 3)
    public BrightnessIntensity Intensity;

    @Property(Type = PropertyType.Getter)
    @PropertyField(FieldNumber = 2)
    public BrightnessFunction getFunction() { return Function; }

    @Property(Type = PropertyType.Getter)
    @PropertyField(FieldNumber = 3)
    public BrightnessIntensity getIntensity() { return Intensity; }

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
        this();
        Function = brightnessFunc;
        Intensity = intensity;
    }

    @Override
    public short getLength() {
        return 4;
    }
}
