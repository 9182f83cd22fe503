package com.welriVio.SIPMessage;

/**
 * One chunk of a file being sent: where it starts and how many bytes it holds.
 */
public class OffsetStruct {
    public int m_offset;
    public int m_length;

    public OffsetStruct(int offset, int length) {
        m_offset = offset;
        m_length = length;
    }
}
