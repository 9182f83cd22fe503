/*
 * Round-trips each SIP message body. received() puts a rendered body behind a SIPHeader byte and
 * request id 4711, reads the header back and returns the stream at the body. listened() then reads
 * the type through a plain SIPMessage, as SIPMessageListener does, before the message's own
 * reading constructor takes the fields; received() alone serves constructors that read the type
 * themselves. The read header is kept in a field that each reading constructor takes as its third
 * argument.
 */
package com.welriVio.SIPMessage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welriVio.FIlesMessages.ByteArrayStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each message body the app or the server writes, sent behind a header and request id as the
 * app's senders do, and read back by the readers the app hands it to.
 */
@RunWith(RobolectricTestRunner.class)
public class SIPMessagesTest {

    /**
     * received() sets this. In new X(received(...), null, header), Java evaluates the arguments
     * left to right, so header is read only after received() has set it.
     */
    private SIPHeader header;

    /** The packet as the senders build it, read up to the body as the response handlers do. */
    private ByteArrayStream received(byte[] body) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // CON, RID and EXT are set; ACK and ERR are clear.
        out.write(new SIPHeader(false, true, true, false, true).Render());
        ConvertSIPData.WriteVarInt(out, 4711);
        out.write(body);
        ByteArrayStream stream = new ByteArrayStream(out.toByteArray());
        header = new SIPHeader((byte) stream.read());
        header.reqID.SetValue(ConvertSIPData.ReadVarInt(stream));
        assertEquals(4711, header.reqID.GetValue());
        return stream;
    }

    /** As SIPMessageListener reads it: the type first, then the fields for that type. */
    private ByteArrayStream listened(byte[] body, int type) throws IOException {
        ByteArrayStream stream = received(body);
        // The SIPMessage constructor consumes the type, leaving the stream at the first field.
        assertEquals(type, new SIPMessage(stream, null, header).m_messageType);
        return stream;
    }

    private static byte[] withKeys(int type, KeyStruct... keys) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ConvertSIPData.WriteVarInt(out, type);
        for (KeyStruct key : keys) {
            // Each key goes behind a TagTypes.key tag.
            ConvertSIPData.WriteVarInt(out, TagTypes.key);
            out.write(key.Render());
        }
        return out.toByteArray();
    }

    @Test
    public void registrationAndTheServersAnswerWithKeys() throws IOException {
        SIPRegistrationMessage sent = new SIPRegistrationMessage(1);
        sent.userName = "алиса";
        sent.userPass = "pw";
        SIPRegistrationMessage read = new SIPRegistrationMessage(received(sent.Render()), null, header);
        assertEquals(1, read.m_messageType);
        // protocol is never set on sent, so 15 comes from the message's own writing.
        assertEquals(15, read.protocol);
        assertEquals("алиса", read.userName);
        assertEquals("pw", read.userPass);
        assertFalse(read.ToString().contains("pw")); // the text the sign-in writes to the SIP log

        // The answer carries type 1 and one key, which is read into keyStructs.
        SIPRegistrationMessage answer = new SIPRegistrationMessage(received(withKeys(1, new KeyStruct(3, 12, "SOS", "on"))), null, header);
        assertEquals("{\"ID\":3,\"type\":12,\"name\":\"SOS\",\"parameter\":\"on\"}", answer.keyStructs.get(0).createJsonFromStruct().toString());
    }

    @Test
    public void textWithAttachSkippingAnUnknownField() throws IOException {
        SIPTextMessage sent = new SIPTextMessage(7);
        sent.requestID = 12;
        sent.text = "Привет";
        sent.attach = new AttachStruct("f-1", "photo.jpg");
        byte[] rendered = sent.Render();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The unknown field goes right after the first byte, the type, so it comes before all of
        // the text's own fields.
        body.write(rendered[0]);
        sent.WriteFieldIntoBytes(TagTypes.ErrorCode, 70000, body);
        body.write(rendered, 1, rendered.length - 1);

        SIPTextMessage read = new SIPTextMessage(listened(body.toByteArray(), 7), null, header);
        assertEquals(12, read.requestID);
        // target was not sent and reads back as -1.
        assertEquals(-1, read.target);
        assertEquals("Привет", read.text);
        assertEquals("f-1:photo.jpg", read.attach.toString());
    }

    @Test
    public void aTextCutShortInsideAFieldLengthIsReadToItsEnd() throws Exception {
        SIPTextMessage sent = new SIPTextMessage(7);
        sent.text = "Привет";
        // the datagram ends after the type and the request id's tag
        ByteArrayStream cut = listened(Arrays.copyOf(sent.Render(), 2), 7);
        FutureTask<String> read = new FutureTask<>(() -> new SIPTextMessage(cut, null, header).text);
        Thread reader = new Thread(read);
        reader.setDaemon(true); // a reader that never ends must not hold up the other tests
        reader.start();
        // A reader stuck past 5 s fails here with a TimeoutException; a read that ends must give
        // an empty text.
        assertEquals("", read.get(5, TimeUnit.SECONDS));
    }

    @Test
    public void deliveryNotify() throws IOException {
        SIPTextMessageNotify sent = new SIPTextMessageNotify(9);
        sent.requestID = 12;
        sent.source = 1234567;
        sent.notifyType = 2;
        sent.reason = "доставлено";
        SIPTextMessageNotify read = new SIPTextMessageNotify(listened(sent.Render(), 9), null, header);
        assertEquals(12, read.requestID);
        assertEquals(1234567, read.source);
        assertEquals(2, read.notifyType);
        assertEquals("доставлено", read.reason);
    }

    @Test
    public void sessionWithPathAndLostRanges() throws IOException {
        SIPSessionMessage sent = new SIPSessionMessage(16);
        sent.mode = 5;
        sent.options = 0;
        sent.sessionID = "s-1";
        sent.fileType = 1;
        sent.fileID = "f-1";
        sent.fileLength = 70000;
        sent.SSRC = 9_999_999;
        sent.path = new PathStruct(new byte[]{1, 2, 3});
        sent.lostData.add(new LostDataStruct(512, 1024));
        // Two lost ranges, read back in order as offset : length.
        sent.lostData.add(new LostDataStruct(2048, 952));

        SIPSessionMessage read = new SIPSessionMessage(listened(sent.Render(), 16), null, header);
        assertEquals(5, read.mode);
        assertEquals(0, read.options);
        assertEquals("s-1", read.sessionID);
        assertEquals(1, read.fileType);
        assertEquals("f-1", read.fileID);
        assertEquals(70000, read.fileLength);
        assertEquals(9_999_999, read.SSRC);
        // reason was not sent and reads back empty.
        assertEquals("", read.reason);
        assertArrayEquals(new byte[]{1, 2, 3}, read.path.Render());
        assertEquals("[512 : 1024, 2048 : 952]", read.lostData.toString());
    }

    @Test
    public void eventKeysKeepTheirFieldsWhenTheNameIsEmpty() throws IOException {
        SIPEventMessage sent = new SIPEventMessage(18);
        sent.requestID = 12;
        sent.eventType = 1;
        sent.keys.add(new KeyStruct(3, 12, "SOS", "on"));
        // An empty name must not shift the type and parameter around it.
        sent.keys.add(new KeyStruct(4, 7, "", "42"));
        SIPEventMessage read = new SIPEventMessage(listened(sent.Render(), 18), null, header);
        assertEquals(12, read.requestID);
        assertEquals(1, read.eventType);
        assertEquals("{\"ID\":3,\"type\":12,\"name\":\"SOS\",\"parameter\":\"on\"}", read.keys.get(0).createJsonFromStruct().toString());
        assertEquals("{\"ID\":4,\"type\":7,\"name\":\"\",\"parameter\":\"42\"}", read.keys.get(1).createJsonFromStruct().toString());
    }

    @Test
    public void configChangedKeysOrAnEmptyUserNameAskingForTheDisconnectCheck() throws IOException {
        SIPConfigChangedMessage keys = new SIPConfigChangedMessage(listened(withKeys(3, new KeyStruct(5, 2, "Alarm", "")), 3), null, header);
        // Only keys were sent, so no user-name tag was seen.
        assertFalse(keys.hasUserNameTag);
        assertEquals("{\"ID\":5,\"type\":2,\"name\":\"Alarm\",\"parameter\":\"\"}", keys.keys.get(0).createJsonFromStruct().toString());

        ByteArrayOutputStream body = new ByteArrayOutputStream();
        ConvertSIPData.WriteVarInt(body, 3);
        // An empty UserName field is present but empty, which hasUserNameTag tells apart from a
        // missing field.
        new SIPMessage(3).WriteFieldIntoBytes(TagTypes.UserName, "", body);
        SIPConfigChangedMessage check = new SIPConfigChangedMessage(listened(body.toByteArray(), 3), null, header);
        assertTrue(check.hasUserNameTag);
        assertEquals("", check.userName);
        assertTrue(check.keys.isEmpty());
    }
}
