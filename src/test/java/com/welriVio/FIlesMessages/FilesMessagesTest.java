/*
 * Checks that a StartSession packet holding only its header, with no payload, decodes through
 * Message.CreateMessage with zero length, zero chunk size and an empty file name.
 */
package com.welriVio.FIlesMessages;

import static org.junit.Assert.assertEquals;

import java.net.InetAddress;

import org.junit.Test;

/** Radio-to-radio file packets as Message.CreateMessage reads them off UDP 4004. */
public class FilesMessagesTest {

    @Test
    public void startSessionWithoutPayloadReadsAsEmpty() throws Exception {
        // The packet is the header alone, with nothing after it.
        byte[] header = UDPMessageCreator.CreatePacket(UDPMessageCreator.CreateRTPHeader(1, 1, MessageTypes.StartSession, 1, 0, 77));
        StartSessionMessage start = (StartSessionMessage) Message.CreateMessage(header, InetAddress.getLoopbackAddress());
        assertEquals(0, start.fileLength);
        assertEquals(0, start.chunkSize);
        assertEquals("", start.fileName);
    }
}
