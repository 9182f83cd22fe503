/*
 * Plain holder for RTP fixed-header fields, filled by ConvertSIPData.GetSIPRTPHeader from a
 * received packet.
 */
package com.welriVio.SIPMessage;

public class SIPRTPHeader {
    public long version = 2;
    public long padding = 0;
    public long hasHeaderExtension = 0;
    public long csrcCount = 0;
    public long marker = 0;
    public long payloadType = 126;
    public int sequenceNum;
    public long timestamp;
    public long ssrcId;
}
