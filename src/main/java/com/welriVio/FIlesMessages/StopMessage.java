/*
 * Reads a stop result: success is true only when the first payload byte equals exactly 1.
 */
package com.welriVio.FIlesMessages;

import java.net.InetAddress;

public class StopMessage extends Message {
    private boolean success;
    StopMessage(byte[] data, InetAddress sender) {
        super(data, sender);
        success = m_data.length > 0 && m_data[0] == 1;
    }
}
