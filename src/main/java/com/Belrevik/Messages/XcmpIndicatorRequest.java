/*
 * Assembles an indicator-update request from a function byte, an indicator count, a per-indicator
 * size, a reserved byte and raw indicator bytes. Both constructors set the request opcode, and the
 * four-argument one also stores the values. getLength works out the size from count times
 * structure size, not from the array's length.
 */
package com.Belrevik.Messages;

import com.Belrevik.Enum.XcmpOpcode;
import com.Pelletro.Serialization.Property;
import com.Pelletro.Serialization.PropertyField;
import com.Pelletro.Serialization.PropertyType;
import com.Pelletro.Serialization.StructField;

public class XcmpIndicatorRequest extends XcmpMessage {

	@StructField(Order=2)
	byte Function = 0;
	@StructField(Order=3)
	byte numberIndicators = 0;
	@StructField(Order=4)
	byte IndicatorStructureSize = 0;
	@StructField(Order=5)
	byte Reserved = 0;
	/**
	 * Empty by default; the four-argument constructor stores whatever array it is given.
	 */
	@StructField(Order=6)
	byte[] IndicatorData = new byte[0];
	
	@Property(Type=PropertyType.Setter)
	@PropertyField(FieldNumber=2)
	public void setFunction(byte value) {
		Function = value;
	}
	
	@Property(Type=PropertyType.Getter)
	@PropertyField(FieldNumber=2)
	public byte getFunction() {
		return Function;
	}
	
	@Property(Type=PropertyType.Setter)
	@PropertyField(FieldNumber=3)
	public void setNumberIndicators(byte value) {
		numberIndicators = value;
	}
	
	@Property(Type=PropertyType.Getter)
	@PropertyField(FieldNumber=3)
	public byte getNumberIndicators() {
		return numberIndicators;
	}
	
	@Property(Type=PropertyType.Setter)
	@PropertyField(FieldNumber=4)
	public void setIndicatorStructureSize(byte value) {
		IndicatorStructureSize = value;
	}
	
	@Property(Type=PropertyType.Getter)
	@PropertyField(FieldNumber=4)
	public byte getIndicatorStructureSize() {
		return IndicatorStructureSize;
	}
	
	@Property(Type=PropertyType.Setter)
	@PropertyField(FieldNumber=5)
	public void setReserved(byte value) {
		Reserved = value;
	}
	
	@Property(Type=PropertyType.Getter)
	@PropertyField(FieldNumber=5)
	public byte getReserved() {
		return Reserved;
	}
	
	@Property(Type=PropertyType.Setter)
	@PropertyField(FieldNumber=6)
	public void setIndicatorData(byte[] value) {
		IndicatorData = value;
	}
	
	@Property(Type=PropertyType.Getter)
	@PropertyField(FieldNumber=6)
	public byte[] getIndicatorData() {
		return IndicatorData;
	}
	
	public XcmpIndicatorRequest()
	{
		opcode = XcmpOpcode.INDUPRQ.code;
	}
	
	/**
	 * Reserved is not a parameter and stays 0.
	 */
	public XcmpIndicatorRequest(byte function, byte indicatorCount, byte indicatorStructureSize, byte[] indicatorData)
	{
		opcode = XcmpOpcode.INDUPRQ.code;
		Function = function;
		numberIndicators = indicatorCount;
		IndicatorStructureSize = indicatorStructureSize;
		// The array is stored without copying, so later changes by the caller show through
		// getIndicatorData.
		IndicatorData = indicatorData;
	}
	
	@Override
	public short getLength() {
		// The bytes are promoted to int before multiplying, so 3 indicators of 4 bytes give 6 + 12
		// = 18. A byte above 127 is negative, so a structure size of (byte)200 counts as -56. The
		// array's own length is not used here.
		return (short) (6 + (numberIndicators * IndicatorStructureSize));
	}
}
