/*
 * Describes the indicator-update reply: a result, a function byte, an indicator count, a
 * per-indicator structure size, a reserved byte and the raw indicator bytes. Each field has a
 * getter and setter whose FieldNumber matches the field's Order. Read sends the message and the
 * converted buffer to the console.
 */
package com.Belrevik.Messages;

import com.Garraria.Utils;
import com.Belrevik.Enum.ResultCodes;
import com.Pelletro.Serialization.Property;
import com.Pelletro.Serialization.PropertyField;
import com.Pelletro.Serialization.PropertyType;
import com.Pelletro.Serialization.StructField;
import com.Pelletro.Serialization.XcmpOpcode;
import com.motorola.Console;

@XcmpOpcode(Opcode=com.Belrevik.Enum.XcmpOpcode.INDUPDRP)
public class XcmpIndicatorReply extends XcmpMessage {

	/**
	 * Starts as Failure, so a reply whose result is never set reports failure.
	 */
	@StructField(Order=2)
	ResultCodes Result = ResultCodes.Failure;
	@StructField(Order=3)
	byte Function = 0;
	/**
	 * These are single signed bytes, so a value above 127 comes back negative through the getters.
	 */
	@StructField(Order=4)
	byte numberIndicators = 0;
	@StructField(Order=5)
	byte IndicatorStructureSize = 0;
	@StructField(Order=6)
	byte Reserved = 0;
	/**
	 * Defaults to an empty array rather than null, so getIndicatorData returns a zero-length array
	 * until a setter replaces it.
	 */
	@StructField(Order=7)
	byte[] IndicatorData = new byte[0];
	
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
	
	/**
	 * The getter and setter share FieldNumber 3, matching the Order of the Function field above;
	 * here the setter is declared first.
	 */
	@Property(Type=PropertyType.Setter)
	@PropertyField(FieldNumber=3)
	public void setFunction(byte value) {
		Function = value;
	}
	
	@Property(Type=PropertyType.Getter)
	@PropertyField(FieldNumber=3)
	public byte getFunction() {
		return Function;
	}
	
	@Property(Type=PropertyType.Setter)
	@PropertyField(FieldNumber=4)
	public void setNumberIndicators(byte value) {
		numberIndicators = value;
	}
	
	@Property(Type=PropertyType.Getter)
	@PropertyField(FieldNumber=4)
	public byte getNumberIndicators() {
		return numberIndicators;
	}
	
	@Property(Type=PropertyType.Setter)
	@PropertyField(FieldNumber=5)
	public void setIndicatorStructureSize(byte value) {
		IndicatorStructureSize = value;
	}
	
	@Property(Type=PropertyType.Getter)
	@PropertyField(FieldNumber=5)
	public byte getIndicatorStructureSize() {
		return IndicatorStructureSize;
	}
	
	@Property(Type=PropertyType.Setter)
	@PropertyField(FieldNumber=6)
	public void setReserved(byte value) {
		Reserved = value;
	}
	
	@Property(Type=PropertyType.Getter)
	@PropertyField(FieldNumber=6)
	public byte getReserved() {
		return Reserved;
	}
	
	@Property(Type=PropertyType.Setter)
	@PropertyField(FieldNumber=7)
	public void setIndicatorData(byte[] value) {
		IndicatorData = value;
	}
	
	@Property(Type=PropertyType.Getter)
	@PropertyField(FieldNumber=7)
	public byte[] getIndicatorData() {
		return IndicatorData;
	}
	
	public XcmpIndicatorReply()
	{
	}
	
	public XcmpIndicatorReply(byte[] buffer)
	{
		
	}
	
	@Override
	public void Read(byte[] buffer)
	{
		// Prints the object's string form together with the buffer as converted by
		// Utils.ConvertBytesToString; the buffer is not used in any other way here.
		Console.WriteLine(this + " read : " + Utils.ConvertBytesToString(buffer));
	}
}
