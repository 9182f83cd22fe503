/*
 * Bundles the six ResponseHandler constructor arguments, in the same order, so they can be passed
 * around as one object before a handler is created. The fields are package-private.
 */
package com.welriVio.RadioFileTransfer;

import java.net.InetAddress;
import java.util.ArrayList;

public class ResponseHandlerDataClass
{
    byte[] messageToSend;
    int responseID;
    ArrayList<Integer> requestResponseType;
    long timeout;
    InetAddress recipient;
    int seqNumber;

    public ResponseHandlerDataClass(byte[] _messageToSend, int _responseID, ArrayList<Integer> _requestResponseType, long _timeout, InetAddress _recipient, int _seqNumber)
    {
        messageToSend = _messageToSend;
        responseID = _responseID;
        requestResponseType = _requestResponseType;
        timeout = _timeout;
        recipient = _recipient;
        seqNumber = _seqNumber;
    }
}
