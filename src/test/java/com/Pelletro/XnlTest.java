/*
 * Drives Xnl over a fake IXnlDevice made with a dynamic proxy, so the test plays the radio's
 * master at 0x0100. Frames queued in fromRadio come out of the device's Read, and each Write is
 * copied into toRadio, where appSends finds the next frame with a given opcode. Each test calls
 * handshake first. It installs the listeners, calls Connect and answers the status, key and
 * connection steps in that order. Asserts read frames by offset: length at 0, opcode at 2, flag at
 * 5, destination at 6, source at 8, transaction id at 10, payload length at 12 and payload from
 * 14.
 */
package com.Pelletro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.Pelletro.Enums.SendStatus;
import com.Pelletro.Enums.XnlConnectionType;
import com.Pelletro.Enums.XnlError;
import com.Pelletro.Messages.XnlDataMessage;
import com.Pelletro.Messages.XnlMessage;
import com.motorola.TinyEncryptionAlgorithm;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The XNL frames of a TCP link, read and written through a device that plays the radio (master 0x0100). */
@RunWith(RobolectricTestRunner.class)
public class XnlTest {
    /**
     * Frames for Xnl to read, handed out one per Read call.
     */
    private final BlockingQueue<byte[]> fromRadio = new LinkedBlockingQueue<>();
    /**
     * Everything Xnl writes, in write order.
     */
    private final BlockingQueue<byte[]> toRadio = new LinkedBlockingQueue<>();
    private final BlockingQueue<XnlMessage> received = new LinkedBlockingQueue<>();
    private final BlockingQueue<XnlError> errors = new LinkedBlockingQueue<>();
    private final byte[] seed = {1, 2, 3, 4, 5, 6, 7, 8};
    /**
     * When set, Write throws. It is volatile because frames such as acks may be written from a
     * thread other than the test's.
     */
    private volatile boolean linkDown;
    private final Xnl xnl = new Xnl((IXnlDevice) Proxy.newProxyInstance(IXnlDevice.class.getClassLoader(),
            new Class<?>[]{IXnlDevice.class}, (proxy, method, args) -> {
                switch (method.getName()) {
                    case "ConnectionType": return XnlConnectionType.Tcp;
                    case "GetDeviceType": return (byte) 10;
                    case "GetAuthenticationIndex": return (byte) 1;
                    // take() blocks until the test queues a frame, which is why disconnect feeds
                    // one.
                    case "Read": return fromRadio.take();
                    case "Write":
                        if (linkDown)
                            throw new IOException("Broken pipe");
                        // Write gets a buffer, an offset and a count, and only that slice is
                        // copied, so a later reuse of the buffer can't change what was recorded.
                        toRadio.add(Arrays.copyOfRange((byte[]) args[0], (int) args[1], (int) args[1] + (int) args[2]));
                        return null;
                    default: return null;
                }
            }));

    @After
    public void disconnect() {
        xnl.Disconnect(false);
        // A dummy frame releases a reader still blocked in take() after Disconnect.
        fromRadio.add(new byte[16]);
    }

    @Test
    public void handshakeSendsTheTeaKeyAndThenNumbersDataFramesAndAcksTheRadios() throws Exception {
        byte[] request = handshake(1);
        // encrypt changes the array it gets, so the expected key is built on a clone and seed
        // stays as it was sent.
        byte[] key = seed.clone();
        TinyEncryptionAlgorithm.encrypt(key);
        // 24 counts the bytes after the length field: 12 header bytes plus a 12-byte payload, 26
        // bytes in all.
        assertEquals(24, readShort(request, 0));
        // The source is still the temporary address 0xFFF0 from the key reply, because no address
        // has been assigned yet.
        assertEquals(0xFFF0, readShort(request, 8));
        // The payload is two zero bytes, then device type 10 and authentication index 1 from the
        // fake device, then the encrypted seed.
        assertArrayEquals(concat(bytes(0x00, 0x00, 10, 1), key), Arrays.copyOfRange(request, 14, 26));
        // Connected turns true only after the reply has been read, so this polls for up to 50 ×
        // 100 ms = 5 s.
        for (int i = 0; i < 50 && !xnl.Connected(); i++)
            Thread.sleep(100);
        assertTrue(xnl.Connected());

        XnlDataMessage data = new XnlDataMessage();
        data.SetPayload(bytes(0x00, 0x0E, 0x0E));
        xnl.Send(data, null);
        // length, opcode, protocol 1, flag 1, to the master, from the assigned address, id base 5 + 1
        assertArrayEquals(bytes(0x00, 0x0F, 0x00, 0x0B, 1, 1, 0x01, 0x00, 0x00, 0x02, 0x05, 0x01, 0x00, 0x03, 0x00, 0x0E, 0x0E),
                appSends(0x0B));

        radioSends(0x0B, 3, 0x1234, 0x80, 0x0E, 0x00);
        // A data frame is answered with an 0x0C ack that goes to the master and echoes the flag
        // (byte 5) and the transaction id (bytes 10-11).
        byte[] ack = appSends(0x0C);
        assertEquals(3, ack[5]);
        assertEquals(0x0100, readShort(ack, 6));
        assertEquals(0x1234, readShort(ack, 10));
        // The same frame also reaches the listener set in handshake, with its payload unchanged.
        XnlMessage got = received.poll(5, TimeUnit.SECONDS);
        assertTrue(got instanceof XnlDataMessage);
        assertArrayEquals(bytes(0x80, 0x0E, 0x00), got.GetPayload());
    }

    @Test
    public void refusedConnectionReportsConnectionFailure() throws Exception {
        handshake(0);
        // Result byte 0 in the connection reply gives ConnectionFailure, and Connected stays
        // false.
        assertEquals(XnlError.ConnectionFailure, errors.poll(5, TimeUnit.SECONDS));
        assertFalse(xnl.Connected());
    }

    @Test
    public void dataFrameWithoutAckIsSentAgainAndThenReportedFailed() throws Exception {
        handshake(1);
        awaitConnected();
        BlockingQueue<SendStatus> status = new LinkedBlockingQueue<>();
        XnlDataMessage data = new XnlDataMessage();
        data.SetPayload(bytes(0x00, 0x0E, 0x0E));
        xnl.Send(data, (message, s) -> status.add(s));
        byte[] frame = appSends(0x0B);
        assertArrayEquals(frame, appSends(0x0B)); // no ack within 500 ms: the same frame again
        // After the resends, the callback gets Failed, and the 10 s wait covers them.
        assertEquals(SendStatus.Failed, status.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void dataFrameThatCannotBeWrittenIsReportedFailedAtOnce() throws Exception {
        handshake(1);
        awaitConnected();
        linkDown = true;
        BlockingQueue<SendStatus> status = new LinkedBlockingQueue<>();
        XnlDataMessage data = new XnlDataMessage();
        data.SetPayload(bytes(0x00, 0x0E, 0x0E));
        xnl.Send(data, (message, s) -> status.add(s));
        // poll() has no timeout, so Failed must already be queued when Send returns, which means
        // the write error is reported inside Send.
        assertEquals(SendStatus.Failed, status.poll());
    }

    private void awaitConnected() throws InterruptedException {
        for (int i = 0; i < 50 && !xnl.Connected(); i++)
            Thread.sleep(100);
        assertTrue(xnl.Connected());
    }

    /** Master status broadcast, auth key reply (temporary address 0xFFF0 and the seed), connection reply with the given result. */
    private byte[] handshake(int result) throws Exception {
        // The listeners go in before Connect so that no early message or error is missed.
        xnl.setOnMessageReceived(received::add);
        xnl.setOnError(errors::add);
        xnl.Connect();
        // Xnl's 0x04 answer must be addressed to this broadcast's source, 0x0100.
        radioSends(0x02, 0, 0, 0x00, 0x04, 0x00, 0x00);
        assertEquals(0x0100, readShort(appSends(0x04), 6));
        radioSends(0x05, 0, 0, concat(bytes(0xFF, 0xF0), seed));
        byte[] request = appSends(0x06);
        // result, transaction id base 5, assigned address 0x0002, logical address, encrypted seed
        radioSends(0x07, 0, 0, concat(bytes(result, 0x05, 0x00, 0x02, 0x00, 0x00), seed));
        return request;
    }

    private void radioSends(int opcode, int flag, int transactionId, int... payload) throws Exception {
        radioSends(opcode, flag, transactionId, bytes(payload));
    }

    private void radioSends(int opcode, int flag, int transactionId, byte[] payload) throws Exception {
        XnlDataMessage frame = new XnlDataMessage();
        frame.SetOpcode((short) opcode);
        frame.SetXnlFlag((byte) flag);
        frame.SetSourceAddr((short) 0x0100);
        frame.SetTransactionId((short) transactionId);
        frame.SetPayload(payload);
        fromRadio.add(frame.GetDataForSend());
    }

    /**
     * Frames with other opcodes are dropped until one matches. Each poll waits up to 5 s. frame[3]
     * is a signed byte, so only opcodes below 0x80 can match.
     */
    private byte[] appSends(int opcode) throws InterruptedException {
        for (byte[] frame; (frame = toRadio.poll(5, TimeUnit.SECONDS)) != null; )
            if (frame[3] == opcode)
                return frame;
        throw new AssertionError("no frame with XNL opcode " + opcode);
    }

    /**
     * Reads a big-endian unsigned 16-bit value, so 0xFF, 0xF0 gives 0xFFF0 = 65520. The masks stop
     * sign extension.
     */
    private static int readShort(byte[] b, int i) {
        return (b[i] & 0xFF) << 8 | (b[i + 1] & 0xFF);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    /**
     * Keeps each int's low 8 bits, so 0xFF becomes -1 and 0x80 becomes -128.
     */
    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++)
            b[i] = (byte) values[i];
        return b;
    }
}
