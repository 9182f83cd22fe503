/*
 * Represents the display-text reply: result, function, token and a data field. The Read override
 * decodes the header first and fills the data field only when the function is not Close. The text
 * buffer is sized from what is left of the input after the fixed length, so getLength must be read
 * before DisplayText is assigned.
 */
package com.Belrevik.Messages;

import com.Belrevik.Enum.DispTxtFunction;
import com.Belrevik.Enum.DispTxtToken;
import com.Belrevik.Enum.ResultCodes;
import com.Pelletro.Enums.ByteOrder;
import com.Pelletro.Serialization.MemorySerialization;
import com.Pelletro.Serialization.Property;
import com.Pelletro.Serialization.PropertyField;
import com.Pelletro.Serialization.PropertyType;
import com.Pelletro.Serialization.StructField;
import com.Pelletro.Serialization.XcmpOpcode;

@XcmpOpcode(Opcode=com.Belrevik.Enum.XcmpOpcode.DISPTXTRP)
public class XcmpDisplayTextReply extends XcmpMessage {

	/**
	 * The defaults describe a successful Update on Region0 until they are set or read.
	 */
	@StructField(Order=2)
	ResultCodes Result = ResultCodes.Success;
	@StructField(Order=3)
	DispTxtFunction Function = DispTxtFunction.Update;
	@StructField(Order=4)
	DispTxtToken Token = DispTxtToken.Region0;
	@StructField(Order=5)
	XcmpDataField DataField = new XcmpDataField();
	
	@Property(Type=PropertyType.Getter)
	@PropertyField(FieldNumber=2)
	public ResultCodes getResult() {
		return Result;
	}
	@Property(Type=PropertyType.Setter)
	@PropertyField(FieldNumber=2)
	public void setResult(ResultCodes value) {
		Result = value;
	}
	
	@Property(Type=PropertyType.Getter)
	@PropertyField(FieldNumber=3)
	public DispTxtFunction getFunction() {
		return Function;
	}
	@Property(Type=PropertyType.Setter)
	@PropertyField(FieldNumber=3)
	public void setFunction(DispTxtFunction value) {
		Function = value;
	}
	
	@Property(Type=PropertyType.Getter)
	@PropertyField(FieldNumber=4)
	public DispTxtToken getToken() {
		return Token;
	}
	@Property(Type=PropertyType.Setter)
	@PropertyField(FieldNumber=4)
	public void setToken(DispTxtToken value) {
		Token = value;
	}
	
	@Property(Type=PropertyType.Getter)
	@PropertyField(FieldNumber=5)
	public XcmpDataField getDataField() {
		return DataField;
	}
	@Property(Type=PropertyType.Setter)
	@PropertyField(FieldNumber=5)
	public void setDataField(XcmpDataField value) {
		DataField = value;
	}
	
	public XcmpDisplayTextReply()
	{
		opcode = com.Belrevik.Enum.XcmpOpcode.DISPTXTRP.code;
		DataField = new XcmpDataField();
	}
	
	@Override
	public short getLength() {
		// Adds 3 + 2 to the data field's current length, so a 4-byte data field gives 9 and a null
		// field gives 5.
		return (short) (3 + 2 + (DataField == null ? 0 : DataField.getLength()));
	}
	
	/**
	 * Applies the same defaults as the no-argument constructor.
	 */
	public XcmpDisplayTextReply(byte[] buffer)
	{
		this();
	}
	
	@Override
    public void Read(byte[] buffer)
    {
		// Reads the annotated fields from the start of the buffer in big-endian order; the
		// returned offset marks where the data field begins.
		int offset = MemorySerialization.Read(this, buffer, 0, ByteOrder.BigEndian, true);
        // A Close reply leaves DataField as it was, with no text allocated.
        if (Function != DispTxtFunction.Close)
        {
            // getLength still reflects the data field before the text is attached, so a 20-byte
            // buffer with a 9-byte fixed length gives an 11-byte DisplayText.
            DataField.DisplayText = new byte[buffer.length - getLength()];
            // Fills the data field, including the newly sized text array, starting at the offset
            // just past the header.
            MemorySerialization.Read(DataField, buffer, offset, ByteOrder.BigEndian, true);
        }
    }
}
