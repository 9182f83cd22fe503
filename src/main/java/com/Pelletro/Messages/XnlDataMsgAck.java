/*
 * Payload-free acknowledgement: the no-argument form sets length 12, opcode 0x0C, protocol 1 and
 * payload length 0, while the byte-array form defers to base parsing.
 */
package com.Pelletro.Messages;

import com.Pelletro.Enums.XnlOpcode;

public class XnlDataMsgAck extends XnlMessage {

    public XnlDataMsgAck(byte[] data) {
        super(data);
    }

    public XnlDataMsgAck() {
        super();

        this.SetMsgLength((short)12);
        this.SetOpcode((short)XnlOpcode.XnlDataMsgAck.code);
        this.SetProtocolId((byte)1);
        this.SetPayloadLength((short)0);
    }
}
