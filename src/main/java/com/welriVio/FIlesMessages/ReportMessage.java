/*
 * Reads the payload as consecutive 4-byte big-endian ints that list lost packets. Trailing bytes
 * short of a whole int are ignored, so a 10-byte payload yields 2 entries.
 */
package com.welriVio.FIlesMessages;

import java.net.InetAddress;
import java.util.Arrays;

public class ReportMessage extends Message {
    public int[] lostPackets;
    ReportMessage(byte[] data, InetAddress sender) {
        super(data, sender);
        lostPackets = new int[m_data.length/4];
        for(int i=0; i<m_data.length/4;i++)
        {
            lostPackets[i] = ReadIntByteData(Arrays.copyOfRange(m_data,i*4,i*4+4));
        }
    }
}
