/*
 * Parses a radio status reply and reads its payload in the way the requested condition calls for.
 * Read overrides the base parser: it fixes the opcode to RSTATUSR, takes Result and Condition from
 * bytes 2 and 3, and copies everything after byte 3 into Value. getRssi, getRadioID and
 * getSerialNumber each read that same Value array in a different way, and toString picks RSSI or
 * radio ID by Condition. The byte[] constructor only stores the raw bytes, so Read must run before
 * the accessors see real data.
 */
package com.Belrevik.Messages;

import com.Garraria.Utils;
import com.Belrevik.Enum.StatusCondition;
import com.Pelletro.Serialization.MemorySerialization;
import com.Pelletro.Serialization.Property;
import com.Pelletro.Serialization.PropertyField;
import com.Pelletro.Serialization.PropertyType;
import com.Pelletro.Serialization.StructField;
import com.Pelletro.Serialization.XcmpOpcode;
import com.motorola.BitConverter;
import com.motorola.Console;

import java.nio.charset.Charset;

@XcmpOpcode(Opcode = com.Belrevik.Enum.XcmpOpcode.RSTATUSR)
public class XcmpRadioStatusReply extends XcmpMessage{


	/**
	 * Only getSerialNumber uses this, to decode Value as text.
	 */
	String charset = "UTF-8";

    @StructField(Order = 2)
    byte Result = 0;

    @Property(Type = PropertyType.Getter)
    @PropertyField(FieldNumber = 2)
    public byte getResult(){
        return Result;
    }

    @Property(Type = PropertyType.Setter)
    @PropertyField(FieldNumber = 2)
    public void setResult(byte value){
        Result =  value;
    }

    @StructField(Order = 3)
    StatusCondition Condition;

    @Property(Type = PropertyType.Getter)
    @PropertyField(FieldNumber = 3)
    public StatusCondition getCondition(){
        return Condition;
    }

    @Property(Type = PropertyType.Setter)
    @PropertyField(FieldNumber = 3)
    public void setCondition(StatusCondition value){
        Condition =  value;
    }


    @StructField(Order = 4)
    byte Value[] = new byte[]{};


    @Property(Type = PropertyType.Getter)
    @PropertyField(FieldNumber = 4)
    public byte[] getValue(){
        return Value;
    }

    @Property(Type = PropertyType.Setter)
    @PropertyField(FieldNumber = 4)
    public void setValue(byte[] value){
        Value =  value;
    }



    public double getRssi()
    {
        // integer part in the first byte, 1/256 fractions in the second, negated
        byte[] realValue = this.Value;
        if (realValue == null || realValue.length < 2)
            return 0;
        // Both bytes are signed Java bytes, so a second byte of 0x80 or above subtracts: {80, 64}
        // gives 80.25 and returns -80.25, while {80, -128} gives 79.5 and returns -79.5.
        double result = realValue[0] +1.0 * realValue[1] / 256;
        result=-result;
        return result;
    }

    public int getRadioID()
    {
        Console.WriteLine("getRadioID  : " + Utils.ConvertBytesToString(this.Value )) ;
        // Fewer than four bytes yields 0; otherwise Value is passed through
        // MemorySerialization.NewReverseBytes before BitConverter reads an int at offset 0.
        if (this.Value == null || this.Value.length < 4)
            return 0;
        return BitConverter.ToInt32(MemorySerialization.NewReverseBytes(this.Value), 0);
    }

    
    public String getSerialNumber()
    {
      return new String(this.Value,Charset.forName(charset));
    }

    public XcmpRadioStatusReply(byte[] value) {
        super(value);
    }

    /**
     * The 4 counts the header bytes that Read skips (two opcode bytes, Result, Condition), so a
     * 6-byte reply with a 2-byte Value reports 6.
     */
    public short getLength() {
        return (short) (Value.length + 4);
    }

    public String toString() {
        if (Condition == StatusCondition.ReadRssi)
            return String.format("[XcmpRadioStatusReply: Opcode = %s, Result=%s, Condition=%s, RSSI=%s, Length=%s]", opcode, Result, Condition, getRssi(), getLength());
        else
            return String.format("[XcmpRadioStatusReply: Opcode = %s, Result=%s, Condition=%s, Radio ID=%s, Length=%s]", opcode, Result, Condition, getRadioID(), getLength());
    }

    @Override
    public void Read(byte[] value) {
        Console.WriteLine("RSTATUSR data length =  "+value.length);

        // The opcode is fixed here, not parsed. Result and Condition follow it at offsets 2 and 3.
        this.opcode = com.Belrevik.Enum.XcmpOpcode.RSTATUSR.code;
        Console.WriteLine("1XcmpRadioStatusReply read : " + Utils.ConvertBytesToString(value)) ;
        // Input shorter than 4 bytes leaves Value empty, and Result and Condition as they were,
        // rather than failing.
        if (value.length < 4) {
            Value = new byte[0];
        } else {
            Result = value[2];
            // If no StatusCondition has this code, Condition keeps its earlier value, which is
            // null on a new instance.
            for (StatusCondition condition : StatusCondition.values())
                if (condition.code == value[3])
                    Condition = condition;
            Value = new byte[value.length-4];
            Utils.CopyArray(value,4,value.length-4,Value);
        }
        Console.WriteLine("2XcmpRadioStatusReply read : " + Utils.ConvertBytesToString(value)) ;
       Console.WriteLine("RADIO ID  "+this.getRadioID());
    }
}
