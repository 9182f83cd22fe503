/*
 * Reconnect packet that adds no fields of its own to what Message parses.
 */
package com.welriVio.FIlesMessages;

import java.net.InetAddress;

public class ReconnectMessage extends Message {
    public ReconnectMessage(byte[] data, InetAddress sender) {
        super(data, sender);
    }
}
