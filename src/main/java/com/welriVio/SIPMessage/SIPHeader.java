package com.welriVio.SIPMessage;

import com.welriVio.FIlesMessages.Bits;
import com.welriVio.FIlesMessages.VarInt;
import com.welriVio.FIlesMessages.VarString;

import java.util.BitSet;

/**
 * The first byte of every SIP packet on port 4106. Bits 7-6 stay 0, because the listener takes a
 * non-zero value there for an RTP data packet; bit 5 is unused; then ACK (bit 4, a reply), CON
 * (bit 3, the sender wants a reply), RID (bit 2, a request id follows), ERR (bit 1, an error
 * follows) and EXT (bit 0, a message body follows).
 * The byte is followed by the request id varint when RID is set, by the error code varint and the
 * error text (varint length, UTF-8 bytes) when ERR is set, and then by the body when EXT is set.
 * Senders write those values themselves after Render(); readers fill reqID, errorCode, errorText.
 */
public class SIPHeader {
    private static final int ACK_BIT = 4;
    private static final int CON_BIT = 3;
    private static final int RID_BIT = 2;
    private static final int ERR_BIT = 1;
    private static final int EXT_BIT = 0;

    public boolean ACK;
    public boolean CON;
    public boolean RID;
    public boolean ERR;
    public boolean EXT;

    public final VarInt reqID = new VarInt();
    public final VarInt errorCode = new VarInt();
    public final VarString errorText = new VarString();

    public SIPHeader() {
    }

    public SIPHeader(byte header) {
        BitSet bits = Bits.convert(header & 0xFF);
        ACK = bits.get(ACK_BIT);
        CON = bits.get(CON_BIT);
        RID = bits.get(RID_BIT);
        ERR = bits.get(ERR_BIT);
        EXT = bits.get(EXT_BIT);
    }

    public SIPHeader(boolean ack, boolean CON, boolean RID, boolean ERR, boolean EXT) {
        this.ACK = ack;
        this.CON = CON;
        this.RID = RID;
        this.ERR = ERR;
        this.EXT = EXT;
    }

    public byte Render() {
        BitSet bits = new BitSet();
        bits.set(ACK_BIT, ACK);
        bits.set(CON_BIT, CON);
        bits.set(RID_BIT, RID);
        bits.set(ERR_BIT, ERR);
        bits.set(EXT_BIT, EXT);
        return (byte) Bits.convert(bits);
    }
}
