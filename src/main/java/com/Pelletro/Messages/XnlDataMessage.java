/*
 * Data message whose SetPayload keeps both header lengths in step with the payload. The
 * no-argument constructor presets opcode 0x0B, protocol 1, and a zero flag and transaction id.
 */
package com.Pelletro.Messages;

import com.Pelletro.Enums.XnlOpcode;
import com.Pelletro.Serialization.Property;
import com.Pelletro.Serialization.PropertyField;
import com.Pelletro.Serialization.PropertyType;

public class XnlDataMessage extends XnlMessage {

    @Property(Type = PropertyType.Setter)
    @PropertyField(FieldNumber = 9)
    public void SetPayload(byte[] value) {

        super._payloadData = value;

        this.SetMsgLength((short)(value.length + 12));
        this.SetPayloadLength((short)value.length);
    }

    @Property(Type = PropertyType.Getter)
    @PropertyField(FieldNumber = 9)
    public byte[] getPayload() { return super._payloadData; }

    public XnlDataMessage() {
        super();

        super._xnlOpcode = (short)XnlOpcode.XnlDataMsg.code;
        super._protocolId = 0x01;
        super._xnlFlag = 0x00;
        super._transactionId = 0x00;
    }

    public XnlDataMessage(byte[] data) {
        super(data);
    }

    public XnlDataMessage(byte value) {
        this();
    }
}
