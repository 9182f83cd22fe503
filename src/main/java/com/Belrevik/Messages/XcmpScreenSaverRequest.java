/*
 * Requests a screen saver action: the constructors set the SCRNSVREQ opcode and the Function value
 * that the base class serializes after it. Function has no setter, so it is set through the
 * constructor or the public field.
 */
package com.Belrevik.Messages;

import com.Belrevik.Enum.ScreenSaverFunction;
import com.Pelletro.Serialization.Property;
import com.Pelletro.Serialization.PropertyField;
import com.Pelletro.Serialization.PropertyType;
import com.Pelletro.Serialization.StructField;

public class XcmpScreenSaverRequest  extends XcmpMessage{

    @StructField(Order = 2)
    public ScreenSaverFunction Function;

    @Property(Type = PropertyType.Getter)
    @PropertyField(FieldNumber = 2)
    public ScreenSaverFunction getFunction() { return Function; }


    public XcmpScreenSaverRequest()
    {
        this.opcode = com.Belrevik.Enum.XcmpOpcode.SCRNSVREQ.code;
    }

    public XcmpScreenSaverRequest(ScreenSaverFunction function)
    {
        this();
        this.Function = function;
    }

    public short getLength() {
        return 3;
    }
}
