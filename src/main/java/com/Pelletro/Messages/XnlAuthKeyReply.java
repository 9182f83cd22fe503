/*
 * Auth-key reply message. The byte-array constructor decodes a 16-bit temporary address at offset
 * 14 and an 8-byte seed at offset 16. The no-argument form leaves the address at 0 and the seed
 * empty. StructField orders 9 and 10 match the PropertyField numbers on the paired getters and
 * setters, which ties each accessor to its field.
 */
package com.Pelletro.Messages;

import com.Garraria.Utils;
import com.Pelletro.Serialization.Property;
import com.Pelletro.Serialization.PropertyField;
import com.Pelletro.Serialization.PropertyType;
import com.Pelletro.Serialization.StructField;
import com.Pelletro.Serialization.Unsigned;
import com.motorola.ConverterBinaryBE;

public class XnlAuthKeyReply extends XnlMessage {

    @StructField(Order = 9)
    @Unsigned(Type = short.class)
    private short _temporaryXnlAddress;

    @StructField(Order = 10)
    private byte[] _authSeed = new byte[0];

    /**
     * Data needs at least 24 bytes: the address comes from bytes 14 and 15, and the seed from
     * bytes 16 to 23.
     */
    public XnlAuthKeyReply(byte[] data) {
        super(data);
        this._temporaryXnlAddress = ConverterBinaryBE.ReadInt16(data, 14);

        // A fresh 8-byte buffer, filled by copying, so the seed does not share storage with the
        // incoming array.
        this._authSeed = new byte[8];
        System.arraycopy(data, 16, this._authSeed, 0, 8);
    }

    public XnlAuthKeyReply() { super(); }

    @Property(Type = PropertyType.Getter)
    @PropertyField(FieldNumber = 9)
    public short GetTemporaryXnlAddress() { return this._temporaryXnlAddress; }

    @Property(Type = PropertyType.Setter)
    @PropertyField(FieldNumber = 9)
    public void SetTemporaryXnlAddress(short value) { this._temporaryXnlAddress = value; }

    @Property(Type = PropertyType.Getter)
    @PropertyField(FieldNumber = 10)
    public byte[] GetAuthenticationSeed() { return this._authSeed; }

    @Property(Type = PropertyType.Setter)
    @PropertyField(FieldNumber = 10)
    public void SetAuthenticationSeed(byte[] value) { this._authSeed = value; }

    @Override
    public String toString() {
        String msg = "---XnlAuthKeyReply---";
        // Appends this class's two fields after the base toString output, with the seed rendered
        // by Utils.ConvertBytesToString.
        return super.toString() + '\n' + msg + '\n' +
                "[_temporaryXnlAddress = " + this._temporaryXnlAddress + ";\n" +
                "_authSeed = {" + Utils.ConvertBytesToString(this._authSeed) + "}" + "]";
    }
}
