/*
 * Builds and parses the display-text request. Function and token go through the annotation-driven
 * serializer, and the data field is then read or written by its own methods at the offset the
 * serializer returns. A null data field is allowed; getLength, Read and Write all skip it.
 */
package com.Belrevik.Messages;

import com.Belrevik.Enum.DispTxtFunction;
import com.Belrevik.Enum.DispTxtToken;
import com.Pelletro.Enums.ByteOrder;
import com.Pelletro.Serialization.MemorySerialization;
import com.Pelletro.Serialization.Property;
import com.Pelletro.Serialization.PropertyField;
import com.Pelletro.Serialization.PropertyType;
import com.Pelletro.Serialization.StructField;
import com.Pelletro.Serialization.XcmpOpcode;

@XcmpOpcode(Opcode=com.Belrevik.Enum.XcmpOpcode.DISPTXTRQ)
public class XcmpDisplayTextRequest extends XcmpMessage {

	@StructField(Order=2)
	DispTxtFunction Function = DispTxtFunction.Update;
	@StructField(Order=3)
	DispTxtToken Token = DispTxtToken.Region0;
	/**
	 * Starts as an empty data field; the three-argument constructor may replace it with null.
	 */
	@StructField(Order=4)
	XcmpDataField DataField = new XcmpDataField();
	
	@Property(Type=PropertyType.Getter)
	@PropertyField(FieldNumber=2)
	public DispTxtFunction getFunction() {
		return Function;
	}
	@Property(Type=PropertyType.Setter)
	@PropertyField(FieldNumber=2)
	public void setFunction(DispTxtFunction value) {
		Function = value;
	}
	
	@Property(Type=PropertyType.Getter)
	@PropertyField(FieldNumber=3)
	public DispTxtToken getToken() {
		return Token;
	}
	@Property(Type=PropertyType.Setter)
	@PropertyField(FieldNumber=3)
	public void setToken(DispTxtToken value) {
		Token = value;
	}
	
	@Property(Type=PropertyType.Getter)
	@PropertyField(FieldNumber=4)
	public XcmpDataField getDataField() {
		return DataField;
	}
	@Property(Type=PropertyType.Setter)
	@PropertyField(FieldNumber=4)
	public void setDataField(XcmpDataField value) {
		DataField = value;
	}
	
	public XcmpDisplayTextRequest()
	{
		opcode = com.Belrevik.Enum.XcmpOpcode.DISPTXTRQ.code;
	}
	
	/**
	 * Stores the arguments as given, including a null dataField, which reduces getLength to 4.
	 */
	public XcmpDisplayTextRequest(DispTxtFunction function, DispTxtToken token, XcmpDataField dataField) 
	{
		opcode = com.Belrevik.Enum.XcmpOpcode.DISPTXTRQ.code;
		Function = function;
		Token = token;
		DataField = dataField;
	}
	
	@Override
	public short getLength() {
		// Adds 2 + 2 around the data field's length, e.g. 2 + 6 + 2 = 10 for a 6-byte data field.
		return (short) (2 + (DataField == null ? 0 : DataField.getLength()) + 2);
	}
	
	@Override
    public void Read(byte[] buffer)
    {
        // The header is decoded first so that its end offset can be passed to the data field.
        int offset = MemorySerialization.Read(this, buffer, 0, ByteOrder.BigEndian, true);
        if (DataField != null)
        	DataField.Read(buffer, offset);
    }
	
	@Override
	public void Write(byte[] buffer, int offset)
	{
		// The returned offset points just past the header, which is where the data field's bytes
		// go.
		offset = MemorySerialization.Write(this, buffer, offset, ByteOrder.BigEndian, true);
        if (DataField != null)
        	DataField.Write(buffer, offset);
	}
}
