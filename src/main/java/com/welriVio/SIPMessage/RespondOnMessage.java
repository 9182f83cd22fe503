/*
 * Callback pair: parsed header, stream and sender on success; raw response and message on error.
 */
package com.welriVio.SIPMessage;

import com.welriVio.FIlesMessages.ByteArrayStream;

import java.net.InetAddress;

interface RespondOnMessage
{
    void onSuccess(SIPHeader sipHeader, ByteArrayStream stream, InetAddress sender);

    void onError(byte[] response, String error);
}
