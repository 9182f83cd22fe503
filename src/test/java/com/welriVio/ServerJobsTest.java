package com.welriVio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.company.product.BluetoothUnityPlayerActivity;
import com.welriVio.Interfaces.EventJavaHandler;
import com.welriVio.Interfaces.ServerConnectionCallback;
import com.welriVio.Interfaces.UnityProgressCallback;

import harness.Phone;
import harness.StandIn;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Jobs 14-17 (server sign-in, texts, files, events) through the app, the stand-in radio (the app
 * reaches the server only while the radio is connected) and the stand-in server
 * (stubs/server.properties: server 100, users alice/alice-pw id 1001 with keys 1 and 2).
 */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    /**
     * Upper bound in milliseconds for each wait; the waits return as soon as the line appears, so
     * a passing run rarely takes this long.
     */
    static final long WAIT = 40000;
    /**
     * SERVER and CAI are passed unchanged with every server call, and BOB (1002) is the peer that
     * texts, files and pushed messages name.
     */
    static final int SERVER = 100, CAI = 12, ALICE = 1001, BOB = 1002;

    StandIn radio, server;
    Phone phone;

    @Before
    public void connect() {
        radio = StandIn.start("standin.Radio", "stubs/radio.properties");
        server = StandIn.start("standin.Server", "stubs/server.properties");
        radio.await("ready", WAIT);
        server.await("listening", WAIT);
        phone = Phone.start();
        phone.call("Connect", Phone.RADIO_ADDRESS);
        // Waiting for OnConnect leaves every test starting with the radio connected, which the app
        // needs before it can reach the server.
        phone.awaitUnity("OnConnect", WAIT);
    }

    @After
    public void close() {
        // The phone goes first, so the app stops using the radio and server before they close; the
        // null checks cover a @Before that failed partway.
        if (phone != null)
            phone.close(); // the app's process ends
        if (server != null)
            server.close();
        if (radio != null)
            radio.close();
    }

    /**
     * The success callback carries alice's key configuration, checked here for the Alarm key with
     * parameter 30, and the server's own sign-in line is awaited so that later steps see a settled
     * session.
     */
    void signIn() {
        phone.call("RegisterToServer", phone.callback(ServerConnectionCallback.class), "alice", "alice-pw", SERVER, CAI);
        String line = phone.awaitLog("ServerConnectionCallback.onSuccess(alice, ", WAIT);
        assertTrue(line, line.contains("\"name\":\"Alarm\"") && line.contains("\"parameter\":\"30\""));
        server.await("signed in: alice", WAIT);
    }

    @Test
    public void signInCheckAndSignOut() throws Exception {
        // A rejected password must leave no session behind, since the sign-in right after it has
        // to succeed.
        phone.call("RegisterToServer", phone.callback(ServerConnectionCallback.class), "alice", "wrong", SERVER, CAI);
        phone.awaitLog("ServerConnectionCallback.onError(, Wrong password)", WAIT);
        signIn();
        phone.call("CheckSignedInUser", phone.callback(ServerConnectionCallback.class), SERVER, CAI);
        phone.awaitLog("ServerConnectionCallback.onSuccess(alice, ", WAIT);
        phone.call("Unregister", phone.callback(ServerConnectionCallback.class), SERVER, CAI);
        phone.awaitLog("ServerConnectionCallback.onSuccess(, )", WAIT);
        server.await("alice signed out", WAIT);
        // After Unregister the same check must now fail, which proves the sign-out reached the
        // app's own state as well as the server.
        phone.call("CheckSignedInUser", phone.callback(ServerConnectionCallback.class), SERVER, CAI);
        phone.awaitLog("ServerConnectionCallback.onError(, No user is signed in from this radio)", WAIT);
        signIn();
        // ForceUnregister takes no callback, so only the server's sign-out line shows that it
        // worked.
        phone.call("ForceUnregister", SERVER, CAI);
        server.await("alice signed out", WAIT);
        signIn();
        phone.call("SetRegisterParameters", SERVER, CAI);
        phone.tap("Disconnect"); // the connected notification's button signs out first
        server.await("alice signed out", WAIT);
        phone.awaitUnity("OnDisconnect", WAIT);
    }

    /**
     * Builds the JSON message that SendServerMessage takes, with sender id and chatId both set to
     * the target, blank file fields and the date as an object; for example, text(1002, "71",
     * "hello bob") targets bob with request id 71.
     */
    static String text(int chatId, String requestId, String text) throws Exception {
        JSONObject sender = new JSONObject().put("address", "").put("id", chatId);
        return new JSONObject().put("sender", sender).put("FilePath", "").put("fileStatus", "").put("isError", false)
                .put("isInProcess", true).put("isTransferFile", false).put("date", new JSONObject().put("value", 0))
                .put("chatId", chatId).put("text", text).put("requestId", requestId).put("address", "").toString();
    }

    @Test
    public void texts() throws Exception {
        signIn();
        phone.call("SendServerMessage", text(BOB, "71", "hello bob"), CAI);
        server.await("text from alice to 1002: hello bob", WAIT);
        // The server's delivery report comes back to Unity matched by request id, here 71.
        assertTrue(phone.awaitUnity("SetDeliveredMessage", WAIT).contains("\"requestId\":\"71\""));
        // text() writes the date as an object, so this checks that the app also takes the plain
        // string form.
        phone.call("SendServerMessage", new JSONObject(text(BOB, "73", "hello again")).put("date", "1797000000000").toString(), CAI); // the date as the app writes it
        server.await("text from alice to 1002: hello again", WAIT);
        // The server knows no user 4711, so the failure comes back as ReceivedNotifyMessage
        // carrying request id 72 and the server's reason.
        phone.call("SendServerMessage", text(4711, "72", "hello nobody"), CAI);
        String failed = phone.awaitUnity("ReceivedNotifyMessage", WAIT);
        assertTrue(failed, failed.contains("\"requestId\":\"72\"") && failed.contains("Unknown target"));
        // An incoming text pushed by the server must reach Unity with bob's chat id, and the app
        // must acknowledge it to the server.
        server.send("text 1002 hi alice");
        JSONObject got = new JSONObject(phone.awaitUnity("GotServerMessage", WAIT));
        assertEquals("hi alice", got.getString("text"));
        assertEquals(BOB, got.getInt("chatId"));
        server.await("text acked by the phone", WAIT);
    }

    /**
     * Random is seeded with the length, so the same length always gives the same bytes; the
     * absolute path is returned so the app gets a full path.
     */
    static File file(String name, int length) throws Exception {
        byte[] b = new byte[length];
        new Random(length).nextBytes(b);
        File f = new File("target/server-test", name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), b);
        return f.getAbsoluteFile();
    }

    @Test
    public void filesUpAndDownWithLostPackets() throws Exception {
        signIn();
        phone.call("SetApplicationFocus", "true");
        phone.call("ChangeFileTransferConfig", 300000, 512, 200, 5, 0);
        File up = file("report.bin", 1300);
        // The server drops one piece of the coming upload, so the test sees the missing range
        // reported, resent and then cleared before the file is stored.
        server.send("lose 1");
        // The progress callback is registered under the same message id, 501, as the upload below.
        phone.call("RegisterUpdateMessageProxy", phone.callback(UnityProgressCallback.class), true, 501);
        phone.call("SendAttachMessage", up.getPath(), BOB, CAI, 501);
        server.await("data lost: report.bin offset 0", WAIT);
        server.await("lost ranges of report.bin: 0+512", WAIT);
        server.await("lost ranges of report.bin: none", WAIT);
        server.await("file stored: report.bin, 1300 bytes, for 1002", WAIT);
        assertTrue(phone.awaitUnity(BluetoothUnityPlayerActivity.FinishSendChatMessage, WAIT).contains("\"id\":501"));
        phone.awaitLog("UnityProgressCallback.SendProgressChanged(", WAIT);
        // Comparing bytes with the server's stored copy proves that the resent piece went back in
        // at offset 0.
        assertArrayEquals(Files.readAllBytes(up.toPath()), Files.readAllBytes(new File("target/server-files/report.bin").toPath()));

        File down = file("photo.bin", 1500);
        // This time the server drops a piece of its own download, and the app must ask for the
        // range 0+512 again.
        server.send("lose 1");
        server.send("file 1002 " + down.getPath());
        server.await("phone is missing of photo.bin: 0+512", WAIT);
        phone.awaitLog("GotServerMessage({\"chatId\":1002", WAIT);
        phone.awaitLog("File: \\\"photo.bin\\\"", WAIT);
        JSONObject done = new JSONObject(phone.awaitUnity(BluetoothUnityPlayerActivity.FinishReceiveChatMessage, WAIT));
        assertEquals(BOB, done.getInt("senderRadioID"));
        File got = new File(done.getString("filePath"));
        assertArrayEquals(Files.readAllBytes(down.toPath()), Files.readAllBytes(got.toPath()));
        // Each of the test process's open descriptors under Linux /proc is resolved and compared
        // with the received file.
        for (File fd : new File("/proc/self/fd").listFiles()) // the finished file is closed
            assertNotEquals(got.getCanonicalPath(), fd.getCanonicalPath());
        server.await("download of photo.bin done", WAIT);
    }

    @Test
    public void cancelledUpload() throws Exception {
        signIn();
        phone.call("SetApplicationFocus", "true");
        phone.call("ChangeFileTransferConfig", 300000, 512, 3000, 5, 0);
        phone.call("SendAttachMessage", file("big.bin", 4000).getPath(), BOB, CAI, 502);
        server.await("upload of big.bin: 4000 bytes", WAIT); // cancelled as it starts
        // Cancelling by message id 502 must send the reason to the server and also tell Unity.
        phone.call("CancelTransferingFromChat", false, 502);
        server.await("upload of big.bin cancelled: Cancelled by sender", WAIT);
        assertTrue(phone.awaitUnity(BluetoothUnityPlayerActivity.ModifyChatMessageOnCancelTransfer, WAIT).contains("Cancelled by sender"));
    }

    @Test
    public void events() {
        signIn();
        phone.call("SendEventToServer", phone.callback(EventJavaHandler.class), 2, 2, "Lone worker", "30", SERVER, CAI);
        phone.awaitLog("EventJavaHandler.onSuccess()", WAIT);
        server.await("event from alice: key 2 Lone worker 30", WAIT);
        // Alice has only keys 1 and 2, so key 7 must be refused with an error callback.
        phone.call("SendEventToServer", phone.callback(EventJavaHandler.class), 7, 1, "Other", "", SERVER, CAI);
        phone.awaitLog("EventJavaHandler.onError(Key 7 is not a key of alice)", WAIT);
        phone.idle(15500); // a link that drops sooner counts as a busy radio
        phone.away(); // sent while the radio is out of reach, the event goes out once it is back
        phone.awaitUnity("OnRadioLost", WAIT);
        // The event is sent while the radio is away, and the onSuccess after near() shows it was
        // delivered once the link returned.
        phone.call("SendEventToServer", phone.callback(EventJavaHandler.class), 2, 2, "Lone worker", "45", SERVER, CAI);
        phone.near();
        phone.awaitLog("EventJavaHandler.onSuccess()", WAIT);
        server.await("event from alice: key 2 Lone worker 45", WAIT);
        // A server-pushed event must reach Unity and be acknowledged.
        server.send("event 9 3 Evacuate now");
        assertTrue(phone.awaitUnity("ReceivedEvent", WAIT).contains("\"name\":\"Evacuate\""));
        server.await("event acked by the phone", WAIT);
        // The pushed change sets key 2's parameter to 60, and the ConfigChanged message must still
        // carry the unchanged Alarm key.
        server.send("config 2 2 Lone 60");
        String keys = phone.awaitUnity("ConfigChanged", WAIT);
        assertTrue(keys, keys.contains("\"parameter\":\"60\"") && keys.contains("\"name\":\"Alarm\""));
        server.send("disconnect");
        // When the server drops the phone, Unity gets the server id, 100, as text.
        assertEquals(String.valueOf(SERVER), phone.awaitUnity("CheckForDisconnect", WAIT));
    }
}
