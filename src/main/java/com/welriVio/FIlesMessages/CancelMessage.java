/*
 * Parses a cancel packet from the raw bytes, not from m_data. Byte 12, the first after the 12-byte
 * header, marks a client cancel when it equals 1. Any bytes after it form a trimmed UTF-8 error
 * text.
 */
package com.welriVio.FIlesMessages;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.util.Arrays;

public class CancelMessage extends Message {
    public String textError;
    public boolean client;
    CancelMessage(byte[] data, InetAddress sender) {
        super(data, sender);
        client = data.length > 12 && data[12] == 1;
        if(data.length>13){
            try {
                // textError stays null when the packet ends at byte 13 or earlier.
                textError = ReadStringByteData(Arrays.copyOfRange(data,13,data.length));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }
}
