/*
 * Base for the XCMP messages: it holds the two-byte opcode, an optional raw byte array and a
 * linked XnlMessage, and converts itself to and from bytes through MemorySerialization in
 * big-endian order. Subclasses set their own opcode, add StructField fields after Order 1 and
 * override getLength to count them.
 */
package com.Belrevik.Messages;

import com.Garraria.Utils;
import com.Pelletro.Enums.ByteOrder;
import com.Pelletro.Messages.XnlMessage;
import com.Pelletro.Serialization.MemorySerialization;
import com.Pelletro.Serialization.Property;
import com.Pelletro.Serialization.PropertyField;
import com.Pelletro.Serialization.PropertyType;
import com.Pelletro.Serialization.StructField;
import com.motorola.Console;

public class XcmpMessage {

    XnlMessage XnlMessage;

    @StructField(Order = 1)
    short opcode = 666;

    /**
     * Stores the bytes in messageValue without parsing them; fields keep their defaults until Read
     * is called.
     */
    public XcmpMessage(byte[] message) {
        this.messageValue = message;
    }

    public XcmpMessage() {
    }

    public XcmpMessage(short opcode) {
        this.opcode = opcode;
    }

    @Property(Type = PropertyType.Getter)
    @PropertyField(FieldNumber = 1)
    public short getXcmpOpcode() {
        return opcode;
    }

    @Property(Type = PropertyType.Setter)
    @PropertyField(FieldNumber = 1)
    public void setXcmpOpcode(short value) {
        opcode = value;
    }


    public byte[] messageValue;

    public XnlMessage getXnlMessage() {
        return XnlMessage;
    }

    public void setXnlMessage(XnlMessage value) {
        this.XnlMessage = value;
    }

    public void Read(byte[] value) {
        // Parsing always starts at offset 0 of the given array, while Write takes a caller-chosen
        // offset.
        MemorySerialization.Read(this, value, 0, ByteOrder.BigEndian, true);
        Console.WriteLine("TESTBATTERY XcmpMessage Read : (payload) " + Utils.ConvertBytesToString(value));

    }

    public void Write(byte[] value, int addr) {

        MemorySerialization.Write(this, value, addr, ByteOrder.BigEndian, true);
        Console.WriteLine("XcmpMessage WRITE : (payload) " + Utils.ConvertBytesToString(value));
    }

    public short getLength() {
        return 2;
    }
}
