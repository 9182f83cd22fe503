/*
 * Builds a menu-control request from a function byte, an item count and raw item-id bytes, and
 * sets the request opcode in both constructors. NumberOfItems and the ItemId array are stored
 * separately and never checked against each other; getLength reads only the array's length.
 */
package com.Belrevik.Messages;

import com.Belrevik.Enum.XcmpOpcode;
import com.Pelletro.Serialization.Property;
import com.Pelletro.Serialization.PropertyField;
import com.Pelletro.Serialization.PropertyType;
import com.Pelletro.Serialization.StructField;

public class XcmpMenuControlRequest extends XcmpMessage {
	
	@StructField(Order=2)
	byte Function = 0;
	@StructField(Order=3)
	short NumberOfItems = 0;
	/**
	 * Must stay non-null, because getLength reads its length directly; the three-argument
	 * constructor stores whatever it is passed.
	 */
	@StructField(Order=4)
	byte[] ItemId = new byte[0];
	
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
	public void setNumberOfItems(short value) {
		NumberOfItems = value;
	}
	
	@Property(Type=PropertyType.Getter)
	@PropertyField(FieldNumber=3)
	public short getNumberOfItems() {
		return NumberOfItems;
	}
	
	@Property(Type=PropertyType.Setter)
	@PropertyField(FieldNumber=4)
	public void setItemId(byte[] value) {
		ItemId = value;
	}
	
	@Property(Type=PropertyType.Getter)
	@PropertyField(FieldNumber=4)
	public byte[] getItemId() {
		return ItemId;
	}
	
	public XcmpMenuControlRequest()
	{
		opcode = XcmpOpcode.MENUCTRLREQ.code;
	}
	
	public XcmpMenuControlRequest(byte function, short numberOfItems, byte[] itemId)
	{
		opcode = XcmpOpcode.MENUCTRLREQ.code;
		Function = function;
		NumberOfItems = numberOfItems;
		ItemId = itemId;
	}
	
	@Override
	public short getLength() {
		// A 3-byte ItemId gives 5 + 3 = 8, and an empty array gives 5.
		return (short) (5 + ItemId.length);
	}
}
