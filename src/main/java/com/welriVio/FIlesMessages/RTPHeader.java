/*
 * Holds the fields of the 12-byte packet header; in data messages the timestamp field carries the
 * file offset.
 */
package com.welriVio.FIlesMessages;

public class RTPHeader {

    public long version;
    public long padding;
    public long csrcCount;
    public long needAck;
    public long marker;
    public long payloadType;

    // sequence number
    public int sequenceNum;
    // timestamp
    // offset if data message
    public long timestamp;
    public long ssrcId;

    /**
     * Defaults to version 2, all flags zero, and payload type 127, the Ping code.
     */
    public RTPHeader()
    {
        version = 2;
        padding = 0;
        csrcCount = 0;
        needAck = 0;
        marker = 0;
        payloadType = 127;
    }
}
