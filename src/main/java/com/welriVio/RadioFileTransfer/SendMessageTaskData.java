/*
 * Pairs the bytes of one datagram with its recipient address, as the single argument to
 * SendMessageTask.
 */
package com.welriVio.RadioFileTransfer;

import java.net.InetAddress;

public class SendMessageTaskData
{
    byte[] bytesToSend;
    InetAddress address;

    public SendMessageTaskData(byte[] _bytesToSend, InetAddress _address)
    {
        bytesToSend = _bytesToSend;
        address = _address;
    }
}
