package com.welriVio.FIlesMessages;

import java.net.InetAddress;

public class DataMessage extends Message {

    public long fileDataOffset;
    public byte[] fileData;
    /**
     * fileData is the same array as m_data, not a copy.
     */
    DataMessage(byte[] data, InetAddress sender) {
        super(data, sender);
        // the file offset travels in the header timestamp field,
        // the whole payload is file data
        fileDataOffset = m_header.timestamp;
        fileData = m_data;
    }
}
