/*
 * Requests version information for one device type: the constructors set the VERINFO opcode, Type
 * is set through SetType, and the base class serializes the two; getLength reports a fixed 3
 * bytes.
 */
package com.Belrevik.Messages;

import com.Belrevik.Enum.VerInfoDeviceType;
import com.Pelletro.Serialization.Property;
import com.Pelletro.Serialization.PropertyField;
import com.Pelletro.Serialization.PropertyType;
import com.Pelletro.Serialization.StructField;
import com.Pelletro.Serialization.XcmpOpcode;

@XcmpOpcode(Opcode = com.Belrevik.Enum.XcmpOpcode.VERINFO)
public class XcmpVersionInfoRequest extends XcmpMessage{

    @StructField(Order = 2)
    VerInfoDeviceType Type;


    @Property(Type = PropertyType.Getter)
    @PropertyField(FieldNumber = 2)
    public VerInfoDeviceType GetType(){
        return Type;
    }

    @Property(Type = PropertyType.Setter)
    @PropertyField(FieldNumber = 2)
    public void SetType(VerInfoDeviceType value){
        Type =  value;
    }


    public XcmpVersionInfoRequest(){
        this.opcode = com.Belrevik.Enum.XcmpOpcode.VERINFO.code;
    }

    /**
     * The byte array is not read; Type stays null until SetType is called.
     */
    public XcmpVersionInfoRequest(byte[] value) {
        this();
    }

    public short getLength() {
        return 3;
    }
}
