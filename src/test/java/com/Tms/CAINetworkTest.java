/*
 * Checks that CAINetwork packs a CAI number and a radio id into an IPv4 address and back, and
 * where TMSClient addresses the text messages it builds.
 */
package com.Tms;

import static org.junit.Assert.assertEquals;

import java.net.InetAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CAINetworkTest {

    @Test
    public void addressIsTheCaiByteThenThe24BitRadioId() throws Exception {
        // The first octet is the CAI and the next three are the id's bytes from high to low, so
        // 0x010203 gives 1.2.3.
        assertEquals(InetAddress.getByName("13.1.2.3"), CAINetwork.getAddressByCAIandRadioID(13, 0x010203));
        // only the low 24 bits of the id go into the address, and they come back out of it
        assertEquals(InetAddress.getByName("12.255.0.7"), CAINetwork.getAddressByCAIandRadioID(12, 0x7FF0007L));
        assertEquals(0xFF0007, CAINetwork.getIdByAddress(CAINetwork.getAddressByCAIandRadioID(12, 0xFF0007)));
    }

    @Test
    public void textIsQueuedToTheCaiAddressShiftedByTheForwardPcAtTheClientsPort() throws Exception {
        com.company.product.TMSService.connectedToRadio = false; // the queue then holds what is built
        TMSClient client = new TMSClient(12, 0);
        client.start();
        try {
            // This message is expected at first octet 13, one above the CAI 12. The second, built
            // with true as its last argument, keeps 12.
            client.ConstructMessage(7, 0x0A0B0C, 12, 1, 1, "hi", 0, false);
            client.ConstructMessage(8, 0x0A0B0C, 12, -3, 1, "hi", 0, true);

            assertEquals(InetAddress.getByName("13.10.11.12"), client.tmsQueue.poll().getRecipient());
            TMSMessage group = client.tmsQueue.poll();
            assertEquals(InetAddress.getByName("12.10.11.12"), group.getRecipient());
            // The recipient port is the client's own local port.
            assertEquals(client.getLocalSocketAddress().getPort(), group.getRecipientEndPoint().getPort());
        } finally {
            // Stopping in finally ends the client even when an assertion fails.
            client.stop();
        }
    }
}
