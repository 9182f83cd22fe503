/*
 * Connection reply message. The byte-array constructor pulls a result code, a transaction id base,
 * two 16-bit addresses and an 8-byte encrypted seed out of a received array, and paired getters
 * and setters expose each value. Fields 9 to 12 carry StructField orders, while the seed has only
 * the accessor number 13. The no-argument form leaves every number at zero.
 */
package com.Pelletro.Messages;

import com.Pelletro.Serialization.Property;
import com.Pelletro.Serialization.PropertyField;
import com.Pelletro.Serialization.PropertyType;
import com.Pelletro.Serialization.StructField;
import com.Pelletro.Serialization.Unsigned;
import com.motorola.ConverterBinaryBE;

public class XnlConnectionReply extends XnlMessage {

    @StructField(Order = 9)
    private byte _resultCode;

    @StructField(Order = 10)
    private byte _transactionIdBase;

    @StructField(Order = 11)
    @Unsigned(Type = short.class)
    private short _assignedXnlAddress;

    @StructField(Order = 12)
    @Unsigned(Type = short.class)
    private short _logicalAddress;

    /**
     * Has no StructField order, unlike the four fields above; it is exposed only through the
     * accessors numbered 13.
     */
    private byte[] _encryptedSeed = new byte[8];

    public XnlConnectionReply(byte[] data) {
        // Layout: result byte at 14, transaction id base at 15, big-endian assigned address at
        // 16-17, big-endian logical address at 18-19 and encrypted seed at 20-27, so data needs at
        // least 28 bytes.
        super(data);
        // The result byte is kept raw; ConnectionResultCode defines 1 as Success and 0 as Failure.
        this._resultCode = data[14];
        this._transactionIdBase = data[15];
        // Both addresses are stored in signed shorts, so a value such as 0x8001 reads back as
        // -32767. Masking with 0xFFFF recovers the unsigned 32769.
        this._assignedXnlAddress = ConverterBinaryBE.ReadInt16(data, 16);
        this._logicalAddress = ConverterBinaryBE.ReadInt16(data, 18);

        // Replaces the initializer's buffer with a fresh copy, so the seed never shares storage
        // with data.
        this._encryptedSeed = new byte[8];
        System.arraycopy(data, 20, this._encryptedSeed, 0, 8);
    }

    /**
     * Leaves the result, transaction base and both addresses at 0, and keeps the zero-filled
     * 8-byte seed from the field initializer.
     */
    public XnlConnectionReply() {
        super();
    }

    @Property(Type = PropertyType.Getter)
    @PropertyField(FieldNumber = 9)
    public byte GetResultCode() { return this._resultCode; }

    @Property(Type = PropertyType.Setter)
    @PropertyField(FieldNumber = 9)
    public void SetResultCode(byte value) { this._resultCode = value; }

    @Property(Type = PropertyType.Getter)
    @PropertyField(FieldNumber = 10)
    public byte GetTransactionIdBase() { return this._transactionIdBase; }

    @Property(Type = PropertyType.Setter)
    @PropertyField(FieldNumber = 10)
    public void SetTransactionIdBase(byte value) { this._transactionIdBase = value; }

    @Property(Type = PropertyType.Getter)
    @PropertyField(FieldNumber = 11)
    public short GetAssignedXnlAddress() { return this._assignedXnlAddress; }

    @Property(Type = PropertyType.Setter)
    @PropertyField(FieldNumber = 11)
    public void SetAssignedXnlAddress(short value) { this._assignedXnlAddress = value; }

    @Property(Type = PropertyType.Getter)
    @PropertyField(FieldNumber = 12)
    public short GetLogicalAddress() { return this._logicalAddress; }

    @Property(Type = PropertyType.Setter)
    @PropertyField(FieldNumber = 12)
    public void SetLogicalAddress(short value) { this._logicalAddress = value; }

    @Property(Type = PropertyType.Getter)
    @PropertyField(FieldNumber = 13)
    public byte[] GetEncryptedSeed() { return this._encryptedSeed; }

    @Property(Type = PropertyType.Setter)
    @PropertyField(FieldNumber = 13)
    public void SetEncryptedSeed(byte[] value) { this._encryptedSeed = value; }
}
