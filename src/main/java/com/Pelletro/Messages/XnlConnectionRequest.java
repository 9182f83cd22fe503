/*
 * Outgoing connection request. The two-byte constructor sets the header for a 12-byte payload with
 * opcode 0x06 and protocol 0, then stores the device type and authentication index. GetPayload
 * serializes the preferred address, device type, index and key in field order. The default
 * constructor uses device type 10 and index 1, and the preferred address stays 0 until set.
 */
package com.Pelletro.Messages;

import com.Pelletro.Enums.XnlOpcode;
import com.Pelletro.Serialization.Property;
import com.Pelletro.Serialization.PropertyField;
import com.Pelletro.Serialization.PropertyType;
import com.Pelletro.Serialization.StructField;
import com.Pelletro.Serialization.Unsigned;
import com.motorola.ConverterBinaryBE;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class XnlConnectionRequest extends XnlMessage {

    @StructField(Order = 9)
    @Unsigned(Type = short.class)
    private short _preferredXnlAddress;

    @StructField(Order = 10)
    private byte _deviceType;

    @StructField(Order = 11)
    private byte _authenticationIndex;

    @StructField(Order = 12)
    @Unsigned(Type = int[].class)
    private byte[] _authenticationKey = new byte [0];

    public XnlConnectionRequest(byte devType, byte authIdx) {
        super();

        // 12 equals 2 + 1 + 1 + 8, the size GetPayload produces when the key holds 8 bytes.
        // SetAuthenticationKey adjusts neither the message length nor the payload length.
        this.SetMsgLength((short)(this.GetMsgLength() + 12));
        this.SetOpcode((short)XnlOpcode.XnlDeviceConnRequest.code);
        this.SetProtocolId((byte)0);
        this.SetPayloadLength((short)12);

        this.SetDeviceType(devType);
        this.SetAuthenticationIndex(authIdx);
    }

    @Property(Type = PropertyType.Getter)
    @PropertyField(FieldNumber = 9)
    public short GetPreferredXnlAddress() { return this._preferredXnlAddress; }

    @Property(Type = PropertyType.Setter)
    @PropertyField(FieldNumber = 9)
    public void SetPreferredXnlAddress(short value) { this._preferredXnlAddress = value; }

    @Property(Type = PropertyType.Getter)
    @PropertyField(FieldNumber = 10)
    public byte GetDeviceType() { return this._deviceType; }

    @Property(Type = PropertyType.Setter)
    @PropertyField(FieldNumber = 10)
    public void SetDeviceType(byte value) { this._deviceType = value; }

    @Property(Type = PropertyType.Getter)
    @PropertyField(FieldNumber = 11)
    public byte GetAuthenticationIndex() { return this._authenticationIndex; }

    @Property(Type = PropertyType.Setter)
    @PropertyField(FieldNumber = 11)
    public void SetAuthenticationIndex(byte value) { this._authenticationIndex = value;}

    @Property(Type = PropertyType.Getter)
    @PropertyField(FieldNumber = 12)
    public byte[] GetAuthenticationKey() { return this._authenticationKey; }

    @Property(Type = PropertyType.Setter)
    @PropertyField(FieldNumber = 12)
    public void SetAuthenticationKey(byte[] value) { this._authenticationKey = value; }

    /**
     * The key stays an empty array until SetAuthenticationKey is called, so GetPayload then yields
     * only 4 bytes.
     */
    public XnlConnectionRequest() { this((byte)10, (byte)1); }

    @Override
    public byte[] GetPayload() throws IOException {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        ConverterBinaryBE.WriteInt16(stream, this._preferredXnlAddress);
        // write(int) keeps only the low 8 bits, so a negative byte such as -1 is written as 0xFF.
        stream.write(this._deviceType);
        stream.write(this._authenticationIndex);
        stream.write(this._authenticationKey, 0, this._authenticationKey.length);

        return stream.toByteArray();
    }
}
