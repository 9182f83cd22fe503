/*
 * Reads an acknowledgement payload: a non-zero byte 0 means success. When the payload has at least
 * five bytes, bytes 1 to 4 give a big-endian error number; otherwise errorNumber stays 0.
 */
package com.welriVio.FIlesMessages;

import java.net.InetAddress;
import java.nio.ByteBuffer;

public class AcknowledgeMessage extends Message {
    public boolean success;
    public int  errorNumber;
    AcknowledgeMessage(byte[] data, InetAddress sender) {
        super(data, sender);
        success = m_data.length > 0 && m_data[0] != 0;
        if(m_data.length>=5)
        {
            errorNumber = ByteBuffer.wrap(m_data,1,m_data.length-1).getInt();
        }
    }
}
