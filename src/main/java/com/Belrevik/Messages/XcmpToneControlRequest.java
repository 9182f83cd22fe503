/*
 * Requests a tone action, carrying function, tone identifier and volume after the TONECTRLREQ
 * opcode for the base class's serializer. The three fields are public with getters only, so they
 * are set through the three-argument constructor or directly.
 */
package com.Belrevik.Messages;

import com.Belrevik.Enum.ToneControlFunction;
import com.Belrevik.Enum.ToneIdentifier;
import com.Belrevik.Enum.ToneVolumeControl;
import com.Pelletro.Serialization.Property;
import com.Pelletro.Serialization.PropertyField;
import com.Pelletro.Serialization.PropertyType;
import com.Pelletro.Serialization.StructField;

public class XcmpToneControlRequest extends XcmpMessage{


    @StructField(Order = 2)
    public ToneControlFunction Function;

    @StructField(Order = 3)
    public ToneIdentifier Identifier;

    @StructField(Order = 4)
    public ToneVolumeControl Volume;

    @Property(Type = PropertyType.Getter)
    @PropertyField(FieldNumber = 2)
    public ToneControlFunction getFunction() { return Function; }

    @Property(Type = PropertyType.Getter)
    @PropertyField(FieldNumber = 3)
    public ToneIdentifier getIdentifier() { return Identifier; }

    @Property(Type = PropertyType.Getter)
    @PropertyField(FieldNumber = 4)
    public ToneVolumeControl getVolume() { return Volume; }

    /**
     * The no-argument form leaves all three fields null.
     */
    public XcmpToneControlRequest(){
        this.opcode = com.Belrevik.Enum.XcmpOpcode.TONECTRLREQ.code;
    }

    public XcmpToneControlRequest(ToneControlFunction function, ToneIdentifier identifier, ToneVolumeControl volume)
    {
        this();
        this.Function = function;
        this.Identifier = identifier;
        this.Volume = volume;
    }

    /**
     * The length is fixed at 12 bytes and does not depend on which enum values are set.
     */
    public  short getLength() {
        return 12;
    }

}
