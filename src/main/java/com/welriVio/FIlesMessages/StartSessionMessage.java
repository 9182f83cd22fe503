package com.welriVio.FIlesMessages;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.util.Arrays;

public class StartSessionMessage extends Message {
    public int fileLength;
    public int chunkSize;
    public String fileName;

    /**
     * Payload layout: file length as a 4-byte int, chunkSize as a 4-byte int, then a trimmed
     * UTF-8 file name. Bytes the payload lacks read as 0, and a missing name as "".
     */
    StartSessionMessage(byte[] data, InetAddress sender) throws UnsupportedEncodingException {
        super(data, sender);
        fileLength = ReadIntByteData(Arrays.copyOfRange(m_data,0,4));
        chunkSize = m_data.length > 4 ? ReadIntByteData(Arrays.copyOfRange(m_data,4,8)) : 0;
        fileName = m_data.length > 8 ? ReadStringByteData(Arrays.copyOfRange(m_data,8,m_data.length)) : "";
    }
}
