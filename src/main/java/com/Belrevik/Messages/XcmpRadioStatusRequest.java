/*
 * Builds a radio status request for one StatusCondition and writes it by hand rather than through
 * MemorySerialization: two opcode bytes then the condition code, three bytes in all, which
 * getLength reports.
 */
package com.Belrevik.Messages;

import com.Garraria.Utils;
import com.Belrevik.Enum.StatusCondition;
import com.Pelletro.Serialization.Property;
import com.Pelletro.Serialization.PropertyField;
import com.Pelletro.Serialization.PropertyType;
import com.Pelletro.Serialization.StructField;
import com.Pelletro.Serialization.XcmpOpcode;
import com.motorola.Console;

@XcmpOpcode(Opcode = com.Belrevik.Enum.XcmpOpcode.RSTATUS)
public class XcmpRadioStatusRequest extends XcmpMessage{

    @StructField(Order = 2)
    StatusCondition Condition;


    @Property(Type = PropertyType.Getter)
    @PropertyField(FieldNumber = 2)
    public StatusCondition GetCondition(){
        return Condition;
    }

    @Property(Type = PropertyType.Setter)
    @PropertyField(FieldNumber = 2)
    public void SetCondition(StatusCondition value){
        Condition =  value;
    }


    public XcmpRadioStatusRequest(){
        this.opcode = com.Belrevik.Enum.XcmpOpcode.RSTATUS.code;
    }

    /**
     * The byte array is ignored; the instance only gets the RSTATUS opcode and a null Condition.
     */
    public XcmpRadioStatusRequest(byte[] value) {
        this();
    }


    public XcmpRadioStatusRequest(StatusCondition condition) {
        this();
        Condition = condition;
    }


    public void Write(byte[] value, int index) {
        Console.WriteLine("1XnlDataMessage WRITE : (payload) " + Utils.ConvertBytesToString(value));

        // The high opcode byte is always written as 0 and the next is the opcode cast to byte, so
        // only its low 8 bits are sent. The buffer needs index + 3 bytes, and Condition must be
        // set first.
        value[index] = 0x00;
        value[index +1] = (byte) this.opcode;
        value[index +2] = Condition.code;
        Console.WriteLine("2XnlDataMessage WRITE : (payload) " + Utils.ConvertBytesToString(value));

    }
    public short getLength() {
        return 3;
    }
}
