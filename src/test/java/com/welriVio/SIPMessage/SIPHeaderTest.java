/*
 * Checks the one-byte SIPHeader flags and what follows them in a refusal: the var-int request id,
 * the error code and the length-prefixed text. It also checks the empty-body ack and the 12-byte
 * RTP header of data packets. Each is written with the app's writers and read back with its
 * readers.
 */
package com.welriVio.SIPMessage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welriVio.FIlesMessages.ByteArrayStream;
import com.welriVio.FIlesMessages.UDPMessageCreator;
import com.welriVio.RadioFileTransfer.ConvertData;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** The first byte of a packet on port 4106, the request id and error after it, and the RTP data header. */
public class SIPHeaderTest {

    @Test
    public void eachFlagHasItsOwnBitAndTheListenerTakesTheByteForSip() {
        // Each pass sets exactly one of the five flags, so two flags sharing a bit would fail the
        // read-back.
        for (int flag = 0; flag < 5; flag++) {
            boolean[] set = new boolean[5];
            set[flag] = true;
            byte b = new SIPHeader(set[0], set[1], set[2], set[3], set[4]).Render();
            // The same read gives 2 for the RTP data header in the last test, so 0 here is what
            // marks the byte as SIP.
            assertEquals(0, ConvertData.GetRTPHeaderValue(new byte[]{b}, 0, 1));
            SIPHeader read = new SIPHeader(b);
            assertArrayEquals(set, new boolean[]{read.ACK, read.CON, read.RID, read.ERR, read.EXT});
        }
    }

    @Test
    public void requestIdAndErrorAreReadBackAsTheResponseHandlersReadThem() {
        // Ids from 0 up to 9_999_999 are each written and read back; available() at the end shows
        // no byte was left over.
        for (int id : new int[]{0, 127, 128, 16384, 9_999_999}) {
            // written as SIPMessageListener.SendError writes a refusal
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new SIPHeader(true, false, true, true, false).Render());
            ConvertSIPData.WriteVarInt(out, id);
            ConvertSIPData.WriteVarInt(out, 603);
            byte[] text = "Слишком много передач".getBytes(StandardCharsets.UTF_8);
            // The length written is the UTF-8 byte count, which is larger than the character count
            // for this Cyrillic text.
            ConvertSIPData.WriteVarInt(out, text.length);
            out.write(text, 0, text.length);
            byte[] packet = out.toByteArray();

            SIPHeader header = new SIPHeader(packet[0]);
            ByteArrayStream stream = new ByteArrayStream(packet, 1, packet.length);
            assertTrue(header.ACK && header.RID && header.ERR);
            assertEquals(id, ConvertSIPData.ReadVarInt(stream));
            assertEquals(603, ConvertSIPData.ReadVarInt(stream));
            assertEquals("Слишком много передач", ConvertSIPData.convertByteArrayToString(stream, ConvertSIPData.ReadVarInt(stream)));
            assertEquals(0, stream.available());
        }
    }

    @Test
    public void anAckWithAnEmptyBodyHasNoType() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new SIPHeader(true, false, true, false, true).Render());
        ConvertSIPData.WriteVarInt(out, 42);
        ByteArrayStream stream = new ByteArrayStream(out.toByteArray());
        // Header and id are read by hand, as the response handlers do, which leaves the stream
        // empty for SIPMessage.
        SIPHeader header = new SIPHeader((byte) stream.read());
        header.reqID.SetValue(ConvertSIPData.ReadVarInt(stream));
        // With no bytes left for a type, the message type stays -1.
        assertEquals(-1, new SIPMessage(stream, null, header).m_messageType);
        assertEquals(42, header.reqID.GetValue());
    }

    @Test
    public void aDataPacketHeaderIsTakenForRtpAndReadBack() {
        SIPRTPHeader sent = new SIPRTPHeader();
        sent.marker = 1;
        sent.sequenceNum = 70;
        sent.timestamp = 2048;
        sent.ssrcId = 9_999_999;
        byte[] bytes = UDPMessageCreator.CreateSIPHeader(sent);

        assertEquals(12, bytes.length);
        assertEquals(2, ConvertData.GetRTPHeaderValue(bytes, 0, 1));
        SIPRTPHeader read = ConvertSIPData.GetSIPRTPHeader(bytes);
        assertEquals(1, read.marker);
        // payloadType was never set on sent, so 126 comes from CreateSIPHeader or from
        // SIPRTPHeader itself.
        assertEquals(126, read.payloadType);
        assertEquals(70, read.sequenceNum);
        assertEquals(2048, read.timestamp);
        assertEquals(9_999_999, read.ssrcId);
    }
}
