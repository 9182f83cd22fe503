/*
 * Represents one XNL message: a fixed header (length, opcode, protocol id, flag, destination,
 * source, transaction id) plus a payload. The message is either parsed from received bytes by the
 * byte-array constructor or assembled through setters and turned into big-endian wire bytes by
 * GetDataForSend. The parser reads fixed offsets and keeps everything from offset 14 as payload,
 * while the sender rebuilds the length from the payload rather than reading the stored length
 * field. StructField orders and PropertyField numbers give each wire field a position for
 * annotation-driven serialization. Send bookkeeping (callback, sent time, send count, caller
 * state) sits beside the wire fields, and GetDataForSend does not write any of it.
 */
package com.Pelletro.Messages;

import com.Pelletro.Delegates.MessageSendStatusDelegate;
import com.Pelletro.Enums.ByteOrder;
import com.Pelletro.Serialization.MemorySerialization;
import com.Pelletro.Serialization.Property;
import com.Pelletro.Serialization.PropertyField;
import com.Pelletro.Serialization.PropertyType;
import com.Pelletro.Serialization.StructField;
import com.Pelletro.Serialization.Unsigned;
import com.motorola.BitConverter;
import com.motorola.Console;
import com.motorola.ConverterBinaryBE;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class XnlMessage {
    private MessageSendStatusDelegate _callback;
    @StructField(Order = 8)
    @Unsigned(Type=short.class)
    private short _payloadLength;
    private long _timeTickSent;
    /**
     * Holds the array passed to the byte-array constructor as the same reference, not a copy;
     * messages built with the no-argument constructor keep this empty array.
     */
    byte[] rawData=new byte[0];
    @StructField(Order = 9)
    byte[] _payloadData = new byte[0];
    /**
     * Defaults to 12, the header size that GetDataForSend adds to the payload size, but
     * GetDataForSend computes its own length and never reads this field.
     */
    @StructField(Order = 1)
    @Unsigned(Type=short.class)
    private short _msgLength = 12;
    @StructField(Order = 2)
    @Unsigned(Type=short.class)
    protected short _xnlOpcode = 0;
    /**
     * Counts calls to SetTimeTickSent; SetSentCount can overwrite it.
     */
    private int _sentCount = 0;
    Object State=new Object();


    @StructField(Order = 3)
    protected byte _protocolId ;
    @StructField(Order = 4)
    protected byte _xnlFlag;
    @StructField(Order = 5)
    @Unsigned(Type=short.class)
    protected short _destinationAddr;
    @StructField(Order = 6)
    @Unsigned(Type=short.class)
    protected short _sourceAddr;
    @StructField(Order = 7)
    protected short _transactionId;;



    public   XnlMessage()
    {

    }
    /**
     * Expects at least 12 bytes, since the transaction id is copied from offsets 10 and 11 and a
     * shorter array makes that copy throw; bytes 0-1 and 12-13 are not read, so _msgLength stays
     * 12 and _payloadLength stays 0.
     */
    public XnlMessage(byte[] payload)
    {
        Console.WriteLine("XnlMessage " + payload.length);
        // ExtractBytes reorders the big-endian pair into the order BitConverter expects before it
        // is turned into a short.
        byte[] opcodeBytes = MemorySerialization.ExtractBytes(payload, 2, ByteOrder.BigEndian, 2);
        Console.WriteLine("XnlMessage byte1 " + opcodeBytes.length);
        _xnlOpcode = BitConverter.ToInt16(opcodeBytes,0);
        _protocolId = payload[4];
        // Only the low three bits of byte 5 are kept; for example 0x0D becomes 0x05.
        _xnlFlag = (byte)( (payload[5]) &  0x07);
        _destinationAddr =BitConverter.ToInt16( MemorySerialization.ExtractBytes(payload,6, ByteOrder.BigEndian,2),0);
        _sourceAddr =BitConverter.ToInt16(MemorySerialization.ExtractBytes(payload,  8, ByteOrder.BigEndian ,2),0);
        _transactionId = BitConverter.ToInt16( MemorySerialization.ExtractBytes(payload,  10, ByteOrder.BigEndian ,2),0);
        // The payload starts at 14, after the two-byte count that GetDataForSend writes at offset
        // 12; a 20-byte input gives 6 payload bytes, and an input of 14 bytes or fewer gives an
        // empty payload.
        int dataLength = Math.max(0, payload.length - 14);
        _payloadData = new byte[dataLength];
        com.Garraria.Utils.CopyArray(payload,  14, dataLength,_payloadData);
        rawData = payload;
    }

    public byte[] GetRawData(){ return rawData; };

    public byte[] GetPayload() throws IOException {
        return _payloadData;
    }

    /**
     * Builds length(2), opcode(2), protocol id(1), flag(1), destination(2), source(2), transaction
     * id(2), payload length(2), then the payload, with every multi-byte value big-endian.
     */
    public byte[] GetDataForSend() throws IOException {
        byte[] dataOfPayload = GetPayload();
        // The length counts everything after the length field itself: a 6-byte payload gives 18,
        // and the whole output is 20 bytes.
        int messageLength = dataOfPayload.length + 12;
        ByteArrayOutputStream bas=new ByteArrayOutputStream();

        // The cast keeps only the low 16 bits, so a payload longer than 32755 bytes gives a length
        // that is negative as a signed short.
        ConverterBinaryBE.WriteInt16(bas,(short)messageLength);
        ConverterBinaryBE.WriteInt16(bas,_xnlOpcode);
        bas.write(_protocolId);
        bas.write((byte) (_xnlFlag & 7));
        ConverterBinaryBE.WriteInt16(bas,_destinationAddr);
        ConverterBinaryBE.WriteInt16(bas,_sourceAddr);
        ConverterBinaryBE.WriteInt16(bas,_transactionId);
        // Written from the actual payload size, not from _payloadLength.
        ConverterBinaryBE.WriteInt16(bas,(short)dataOfPayload.length);
        if (dataOfPayload.length > 0)
        bas.write(dataOfPayload,0,dataOfPayload.length);
        return bas.toByteArray();
    }







    @Property(Type=PropertyType.Getter)
    @PropertyField(FieldNumber = 1)
    public short GetMsgLength() {
        return _msgLength;
    }
    @Property(Type=PropertyType.Setter)
    @PropertyField(FieldNumber = 1)
    public void SetMsgLength(short value) {
         _msgLength = value;
    }

    @Property(Type=PropertyType.Getter)
    @PropertyField(FieldNumber = 2)
    public short GetOpcode() {
        return _xnlOpcode;
    }
    @Property(Type=PropertyType.Setter)
    @PropertyField(FieldNumber = 2)
    public void SetOpcode(final short value) {
        _xnlOpcode = value;
    }

    @Property(Type = PropertyType.Getter)
    @PropertyField(FieldNumber = 3)
    public byte GetProtocolId() {
        return _protocolId;
    }

    @Property(Type = PropertyType.Setter)
    @PropertyField(FieldNumber = 3)
    public void SetProtocolId(final byte value) {
        _protocolId = value;
    }

    @Property(Type = PropertyType.Getter)
    @PropertyField(FieldNumber = 4)
    public byte GetXnlFlag() {
        return _xnlFlag;
    }

    @Property(Type = PropertyType.Setter)
    @PropertyField(FieldNumber = 4)
    public void SetXnlFlag(final byte value) {
        _xnlFlag = value;
    }

    @Property(Type = PropertyType.Getter)
    @PropertyField(FieldNumber = 5)
    public short GetDestinationAddr() {
        return _destinationAddr;
    }

    @Property(Type = PropertyType.Setter)
    @PropertyField(FieldNumber = 5)
    public void SetDestinationAddr(final short value) {
        _destinationAddr = value;
    }

    @Property(Type = PropertyType.Getter)
    @PropertyField(FieldNumber = 6)
    public short GetSourceAddr() {
        return _sourceAddr;
    }

    @Property(Type = PropertyType.Setter)
    @PropertyField(FieldNumber = 6)
    public void SetSourceAddr(final short value) {
        _sourceAddr = value;
    }

    @Property(Type = PropertyType.Getter)
    @PropertyField(FieldNumber = 7)
    public short GetTransactionId() {
        return _transactionId;
    }

    @Property(Type = PropertyType.Setter)
    @PropertyField(FieldNumber = 7)
    public void SetTransactionId(final short value) {
        _transactionId = value;
    }


    @Property(Type = PropertyType.Getter)
    @PropertyField(FieldNumber = 8)
    public short GetPayloadLength() {
        return _payloadLength;
    }

    @Property(Type = PropertyType.Setter)
    @PropertyField(FieldNumber = 8)
    public void SetPayloadLength(final short value) {
        _payloadLength = value;
    }

    public long GetTimeTickSent() {
        return _timeTickSent;
    }
    /**
     * Setting the time also adds one to the send count, so two stamps on a fresh message leave
     * GetSentCount at 2.
     */
    public void SetTimeTickSent(long timeTickSent) {
        _timeTickSent = timeTickSent;
        _sentCount++;
    }



    public Object GetState(){return State;}
    public void SetState(Object state){ State=state;}
    public int GetSentCount(){return  _sentCount;}
    public void SetSentCount(int value){_sentCount = value;}

    public MessageSendStatusDelegate GetCallback(){ return _callback;}
    public void SetCallback( MessageSendStatusDelegate value){_callback=value;}

    /**
     * Copies only the header values and _payloadLength; this message's payload bytes, raw data,
     * send time, count, callback and state stay as they were.
     */
    public void Copy( XnlMessage xnlMessage)
    {
        _msgLength = xnlMessage._msgLength;
        // Goes through GetOpcode and SetOpcode rather than the fields, so a subclass overriding
        // either accessor takes part in the copy.
        SetOpcode(xnlMessage.GetOpcode());
        _protocolId = xnlMessage._protocolId;
        _xnlFlag = xnlMessage._xnlFlag;
        _destinationAddr = xnlMessage._destinationAddr;
        _sourceAddr = xnlMessage._sourceAddr;
        _transactionId = xnlMessage._transactionId;
        _payloadLength = xnlMessage._payloadLength;
    }

    /**
     * Prints the header fields only; payload contents are left out.
     */
    @Override
    public String toString() {
        return "XNL MESSAGE : \n[" +
                "_msgLength =" + _msgLength +
                ";\n_xnlOpcode = " + _xnlOpcode +
                ";\n_protocolId = " + _protocolId +
                ";\n_xnlFlag = " + _xnlFlag +
                ";\n_destinationAddr = " + _destinationAddr +
                ";\n_sourceAddr = " + _sourceAddr +
                ";\n_transactionId = " + _transactionId +
                ";\n_payloadLength = " + _payloadLength +
                "]";
    }






}
