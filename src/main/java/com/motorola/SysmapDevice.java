/*
 * Holds three identifiers of one device entry, filled either through getter and setter pairs or by
 * parsing a byte record; each pair's FieldNumber matches the StructField Order of the field it
 * reads and writes.
 */
package com.motorola;

import com.Pelletro.Serialization.Property;
import com.Pelletro.Serialization.PropertyField;
import com.Pelletro.Serialization.PropertyType;
import com.Pelletro.Serialization.StructField;

public class SysmapDevice {
	@StructField(Order = 0)
	short LogicalIdentifier = 0;
	@StructField(Order = 1)
	short XNLAddress = 0;
	@StructField(Order = 2)
	byte AutheticationIndex = 0;

	public SysmapDevice()
	{
		
	}
	
	/**
	 * Deserializes a system map device
	 * @param data
	 * @param pos
	 */
	public SysmapDevice(byte[] data, int pos)
	{
		// Bytes pos and pos+1 are skipped; pos+2 is the high byte, so bytes 0x12 0x34 give 0x1234.
		XNLAddress = ConverterBinaryBE.ReadInt16(data, pos + 2);
		// One signed byte widened to short, so 0xFF reads as -1; AutheticationIndex keeps its
		// default 0.
		LogicalIdentifier = data[pos + 4];
	}
	
	@Property(Type = PropertyType.Getter)
	@PropertyField(FieldNumber = 0)
	public short GetLogicalIdentifier() {
		return LogicalIdentifier;
	}

	@Property(Type = PropertyType.Setter)
	@PropertyField(FieldNumber = 0)
	public void SetLogicalIdentifier(short value) {
		LogicalIdentifier = value;
	}

	@Property(Type = PropertyType.Getter)
	@PropertyField(FieldNumber = 1)
	public short GetXNLAddress() {
		return XNLAddress;
	}

	@Property(Type = PropertyType.Setter)
	@PropertyField(FieldNumber = 1)
	public void SetXNLAddress(short value) {
		XNLAddress = value;
	}

	@Property(Type = PropertyType.Getter)
	@PropertyField(FieldNumber = 2)
	public byte GetAutheticationIndex() {
		return AutheticationIndex;
	}

	@Property(Type = PropertyType.Setter)
	@PropertyField(FieldNumber = 2)
	public void SetAutheticationIndex(byte value) {
		AutheticationIndex = value;
	}

}
