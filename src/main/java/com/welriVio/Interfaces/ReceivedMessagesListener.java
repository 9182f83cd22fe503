/*
 * Listener that receives the raw bytes of a message with the sender's address, and may throw
 * IOException.
 */
package com.welriVio.Interfaces;

import java.io.IOException;
import java.net.InetAddress;

public interface ReceivedMessagesListener {
    void OnMessageReceived(byte[] data, InetAddress addressFrom) throws IOException;
}
