/*
 * Builds a data request that carries a one-byte function (default 1), a data definition byte array
 * and a data byte array. These are serialized in that order as fields 2 to 4 through the annotated
 * accessors. The constructor only sets the opcode, so both arrays stay null until their setters
 * are called.
 */
package com.Belrevik.Messages;

import com.Pelletro.Serialization.Property;
import com.Pelletro.Serialization.PropertyField;
import com.Pelletro.Serialization.PropertyType;
import com.Pelletro.Serialization.StructField;

public class XcmpDataReq extends XcmpMessage {
    @StructField(Order = 2)
    public byte Function = (byte)0x01;

    @StructField(Order = 3)
    public byte[] DataDefinition;

    @StructField(Order = 4)
    public byte[] Data;

    public XcmpDataReq()   {  opcode = com.Belrevik.Enum.XcmpOpcode.DATAREQ.code; }

    @Property(Type = PropertyType.Getter)
    @PropertyField(FieldNumber = 2)
    public byte GetFunction(){return Function;}

    @Property(Type = PropertyType.Setter)
    @PropertyField(FieldNumber = 2)
    public void SetFunction(byte function){this.Function = function;}

    @Property(Type = PropertyType.Getter)
    @PropertyField(FieldNumber = 3)
    public byte[] GetDataDefinition(){return DataDefinition;}

    @Property(Type = PropertyType.Setter)
    @PropertyField(FieldNumber = 3)
    public void SetDataDefinition(byte[] dataDefinition){this.DataDefinition = dataDefinition;}

    @Property(Type = PropertyType.Getter)
    @PropertyField(FieldNumber = 4)
    public byte[] GetData(){return Data;}

    @Property(Type = PropertyType.Setter)
    @PropertyField(FieldNumber = 4)
    public void SetData(byte[] data){this.Data = data;}

    /**
     * 3 plus both array lengths; for example, a 4-byte definition and 10 bytes of data give 17.
     * Both arrays must be set first, because a null array throws a NullPointerException here.
     */
    @Override
    public short getLength() { return (short)(3 + DataDefinition.length + Data.length); }
}
