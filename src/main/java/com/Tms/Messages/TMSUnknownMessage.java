/*
 * Fallback for bytes of an unrecognised type: the base class parses the headers, the raw array is
 * kept for getData and shown as hex by dump, and the request id is always 0.
 */
package com.Tms.Messages;

import com.Tms.TMSMessage;
import com.motorola.ConverterBinaryBE;
import com.motorola.Messages.MessageParseException;

import java.net.InetAddress;

public class TMSUnknownMessage extends TMSMessage {

    private byte[] m_data;

    public TMSUnknownMessage(byte[] data,InetAddress sender, InetAddress recipient) throws MessageParseException {
        super(data,sender,recipient);
        // The caller's array itself is stored, not a copy.
        m_data = data;
    }

    public byte[] getData() {
        return m_data;
    }

    @Override
    public String dump() {
        return super.dump()
                + "Data: 0x" + ConverterBinaryBE.arrayToHex(m_data) + "\n";
    }

    @Override
    public long getRequestId() {
        return 0;
    }
}
