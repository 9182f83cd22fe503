/*
 * Drives the app end to end under Robolectric against a radio started through StandIn from
 * stubs/radio.properties plus per-test key=value overrides. Each test starts the radio, then the
 * Phone, and calls Connect. It then waits on three streams: the radio's output through
 * radio.await, the app's messages to its Unity side through awaitUnity, and the app's log through
 * awaitLog. It acts through phone.call, phone.tap and radio.send. Each wait is bounded, mostly by
 * WAIT, and texts must arrive in the order they are awaited. close() tears both ends down after
 * each test and restores the static CurrentConfig values.
 */
package com.company.product;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import com.Belrevik.Interfaces.IContactsProgress;
import com.welriVio.CurrentConfig;
import com.welriVio.RadioFileTransfer.JsonObjectsDataContainer;

import harness.Phone;
import harness.StandIn;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 4-11, 13 and 18 of PLAN.md through the app and the stand-in radio (stubs/radio.properties). */
@RunWith(RobolectricTestRunner.class)
public class RadioJobsTest {

    /**
     * Default timeout in milliseconds for a single wait; slower steps pass a multiple of it or
     * their own longer value.
     */
    static final long WAIT = 15000;
    Phone phone;
    StandIn radio;

    @After
    public void close() {
        if (phone != null)
            phone.close(); // the app's process ends here
        if (radio != null)
            radio.close();
        phone = null;
        radio = null;
        // CurrentConfig's fields are static and so outlive a test; setting them back to timeout
        // 300000, size 512, delay 3000 and threshold 5 lets the next test start from the same
        // transfer settings, whatever this one changed.
        CurrentConfig.timeout = 300000;
        CurrentConfig.size = 512;
        CurrentConfig.delay = 3000;
        CurrentConfig.threshold = 5;
    }

    /** The radio stand-in with the given settings overrides, and the phone connected to it. */
    void connect(String... overrides) {
        // The settings file comes first and the overrides after it, so connect("auth_index=2")
        // starts the radio with {"stubs/radio.properties", "auth_index=2"}.
        String[] args = new String[overrides.length + 1];
        args[0] = "stubs/radio.properties";
        System.arraycopy(overrides, 0, args, 1, overrides.length);
        radio = StandIn.start("standin.Radio", args);
        // The phone starts only once the radio reports ready, so Connect does not race the radio's
        // start-up.
        radio.await("ready", WAIT);
        phone = Phone.start();
        phone.call("Connect", Phone.RADIO_ADDRESS);
    }

    @Test
    public void connectReachesTheRadioOverXnlAndXcmp() {
        // This uses connect() rather than connected(), since connected() would itself take the
        // OnAnswerXCMPBlockMessagesAndroid message this test checks last.
        connect();
        // The waits follow the connection's order: the PAN address, the radio's acceptance, the
        // XCMP status change, OnConnect, the first XCMP answer, the connected notification, then
        // the messages check.
        assertEquals("192.168.10.2", phone.awaitUnity("IPAdressReceivedFromConnectedPan", WAIT));
        radio.await("connection request accepted", WAIT);
        assertEquals("true", phone.awaitUnity("XCMP_ChangeStatus", WAIT));
        assertTrue(phone.awaitUnity("OnConnect", WAIT).contains(Phone.RADIO_ADDRESS));
        assertTrue(phone.awaitUnity("OnAnswerXCMPCommand", WAIT).contains("XCMP_STATUS"));
        phone.awaitLog("notification Radio Messenger: Radio and Communicator are connected", WAIT);
        assertEquals("{\"blocked_params\":{\"blocked\":\"false\",\"display\":\"true\"}}", phone.awaitUnity("OnAnswerXCMPBlockMessagesAndroid", WAIT));
    }

    /** The next Unity message to method that contains part. */
    String awaitUnity(String method, String part) {
        // A message to method that lacks part is passed over, and the wait resumes with what is
        // left of one WAIT counted from the first call. The remaining time is kept at 1 ms or
        // more, so the wait is never given a zero or negative timeout. Tests use this where an
        // earlier message to the same method would otherwise match first.
        for (long end = System.currentTimeMillis() + WAIT; ; ) {
            String m = phone.awaitUnity(method, Math.max(1, end - System.currentTimeMillis()));
            if (m.contains(part))
                return m;
        }
    }

    /** Connected, with the radio's first answers (channel name, messages check) in. */
    void connected(String... overrides) {
        // Taking OnConnect and the messages check here means a test's own awaits on those methods
        // see only later messages.
        connect(overrides);
        phone.awaitUnity("OnConnect", WAIT);
        phone.awaitUnity("OnAnswerXCMPBlockMessagesAndroid", WAIT);
    }

    @Test
    public void wrongTeaAnswerIsRefusedAndXcmpCannotConnect() {
        connect("auth_index=2"); // the radio takes another key slot than the app's
        radio.await("connection request refused", WAIT);
        phone.awaitUnity("OnXCMPCantConnectAndroid", WAIT);
        // The pattern pins the name between a dot and an opening parenthesis, so only OnConnect
        // entries match, not entries such as OnXCMPCantConnectAndroid that merely contain the
        // text.
        assertTrue(phone.unity().stream().noneMatch(u -> u.contains(".OnConnect(")));
    }

    @Test
    public void noRadioMeansXcmpCannotConnect() {
        // No radio is started here, so radio stays null, which close() allows for.
        phone = Phone.start();
        phone.call("Connect", Phone.RADIO_ADDRESS);
        phone.awaitUnity("OnXCMPCantConnectAndroid", WAIT);
    }

    @Test
    public void radioLostIsSearchedForAndReconnected() {
        connected();
        phone.idle(15500); // a link that drops sooner counts as a busy radio
        phone.dropLink();
        phone.awaitUnity("OnRadioLost", WAIT);
        radio.await("phone disconnected", WAIT);
        radio.await("connection request accepted", WAIT); // the search brought PAN and XNL back
        phone.awaitUnity("OnConnect", WAIT);
        phone.call("RequestRadioLost");
        assertEquals("false", phone.awaitUnity("OnAnswerRequestRadioLost", WAIT)); // no longer searching
        phone.idle(15500);
        phone.call("Disconnect");
        phone.awaitUnity("OnDisconnect", WAIT);
        // The helper skips any XCMP_ChangeStatus message that does not carry false, such as a true
        // from the reconnect.
        awaitUnity("XCMP_ChangeStatus", "false");
    }

    @Test
    public void searchForARadioOutOfReachRunsOut() {
        connected();
        phone.idle(15500);
        phone.away();
        phone.awaitUnity("OnRadioLost", WAIT);
        phone.awaitUnity("OnReconnectAttemptsFailed", 90000); // about a minute of PAN connects that bring no link
        phone.awaitLog("notification Radio Messenger: Radio is not connected", WAIT);
    }

    @Test
    public void rebootReconnectsTheLastRadio() {
        connected();
        // The first acceptance is taken here, so the await after the reboot must be matched by a
        // later acceptance.
        radio.await("connection request accepted", WAIT);
        phone.reboot();
        radio.await("phone disconnected", WAIT);
        radio.await("connection request accepted", WAIT); // the service, started by BootBroadcast, alone
    }

    @Test
    public void linkDroppingAtOnceIsABusyRadioAndNoReconnect() {
        connected();
        // The link drops with no idle after connecting, so the app treats it as a busy radio: it
        // reports failed attempts and never sends OnRadioLost.
        phone.dropLink();
        phone.awaitUnity("OnReconnectAttemptsFailed", WAIT);
        // A second of idle gives a late OnRadioLost time to appear before the check that it is
        // absent.
        phone.idle(1000);
        assertTrue(phone.unity().stream().noneMatch(u -> u.contains("OnRadioLost")));
    }

    @Test
    public void checkServiceStateReportsTheConnectedRadio() {
        connected();
        phone.call("CheckServiceState", false);
        String state = phone.awaitUnity("OnCheckConnectState", WAIT);
        // The state text is the assert message, so a failure shows what came back.
        assertTrue(state, state.contains("192.168.10.2") && state.contains("IS_DISPLAY"));
    }

    @Test
    public void xcmpCommandsAnswerStatusAndRadioId() {
        connected();
        phone.call("XCMPRequestCommand", "XCMP_RADIO_ID");
        // The helper skips the XCMP_STATUS answer from connecting, which also went to
        // OnAnswerXCMPCommand and was never taken by connected().
        assertEquals("{\"COMMAND\":\"XCMP_RADIO_ID\",\"RESULT\":\"4321\"}", awaitUnity("OnAnswerXCMPCommand", "XCMP_RADIO_ID"));
        phone.call("XCMPRequestCommand", "XCMP_VER_INFO");
        // Only the radio's output is checked for VERINFO; no answer to the app is awaited.
        radio.await("VERINFO", WAIT);
    }

    @Test
    public void channelNameChangeAndBattery() {
        connected();
        // The battery charge arrives during connection, with no call from the test.
        assertEquals("80%", phone.awaitUnity("RadioBatteryCharge", WAIT));
        phone.call("GetChannelName");
        assertEquals("Dispatch", phone.awaitUnity("ChannelChanged", WAIT));
        // ChangeChannel(true) steps from Dispatch to Patrol and ChangeChannel(false) steps back; a
        // change made on the radio reaches the app through the same ChannelChanged method.
        phone.call("ChangeChannel", true);
        assertEquals("Patrol", phone.awaitUnity("ChannelChanged", WAIT));
        phone.call("ChangeChannel", false);
        assertEquals("Dispatch", phone.awaitUnity("ChannelChanged", WAIT));
        radio.send("channel 3"); // turned on the radio itself
        assertEquals("Fire", phone.awaitUnity("ChannelChanged", WAIT));
    }

    @Test
    public void unnamedChannelHasAnEmptyName() {
        connected("zone.North=,Patrol,Fire"); // channel 1 has no name: the home screen shows the zone alone
        assertEquals("", phone.awaitUnity("ChannelChanged", WAIT));
        // The override gives channel 1 an empty name with Patrol and Fire after it, so stepping
        // forward reaches Patrol.
        phone.call("ChangeChannel", true);
        assertEquals("Patrol", phone.awaitUnity("ChannelChanged", WAIT));
    }

    @Test
    public void radioWithoutDisplayHasAnEmptyChannelName() {
        connected("display=0"); // its display text replies carry no text
        assertEquals("", phone.awaitUnity("ChannelChanged", WAIT));
    }

    @Test
    public void radioContactsWithProgress() {
        connected();
        // The progress lines awaited below are logged through this registered IContactsProgress
        // callback.
        phone.call("RegisterContactReceiver", phone.callback(IContactsProgress.class));
        phone.call("GetRadioContacts"); // each number is on the second page of its contact's view
        String contacts = phone.awaitUnity("OnAnswerRadioContactsAndroid", WAIT);
        // Names come with a trailing newline. The group entry is checked in full, with view number
        // entry 2 and Type 0, while the second contact is checked only by its CallId.
        assertTrue(contacts, contacts.contains("\"Name\":\"Anna\\n\",\"CallId\":1001") && contacts.contains("\"CallId\":1002")
                && contacts.contains("\"Name\":\"All Units\\n\",\"CallId\":2001,\"ViewNumberEntryID\":2,\"Type\":0"));
        // Three contacts: the size is reported first, then the count read reaches 3.
        phone.awaitLog("IContactsProgress.OnContactsSizeReceived(3)", WAIT);
        phone.awaitLog("IContactsProgress.OnContactsReadSizeChanged(3)", WAIT);
    }

    @Test
    public void radioWithoutContactsEndsInTheTimeoutError() {
        connected("contacts=0");
        phone.call("GetRadioContacts");
        // The error follows only the app's own timeout on the read, so the wait is twice WAIT.
        assertEquals("1", phone.awaitUnity("OnAnswerRadioContactsErrorAndroid", 2 * WAIT));
    }

    @Test
    public void contactsReadingCanBeCancelled() {
        connected();
        phone.call("GetRadioContacts");
        // Cancel is sent once the radio shows the contact screen, so the read is still in
        // progress.
        radio.await("contact screen", WAIT);
        phone.call("RadioContactsCancel");
        radio.await("NAVREQ function 2", WAIT); // back to the home screen
        // Two seconds let any late answer show up before the check that none came.
        phone.idle(2000);
        assertTrue(phone.unity().stream().noneMatch(u -> u.contains("OnAnswerRadioContacts")));
    }

    @Test
    public void messagesAreBlockedOnARadioWithoutTheMessagesMenu() {
        // This uses connect() and not connected(), which would take the messages-check answer
        // awaited next.
        connect("menu=Contacts,Scan,Zone,Utilities");
        assertEquals("{\"blocked_params\":{\"blocked\":\"true\",\"display\":\"true\"}}", phone.awaitUnity("OnAnswerXCMPBlockMessagesAndroid", WAIT));
    }

    @Test
    public void textsAreSentDeliveredAndReceived() {
        connected();
        // The target is 1001 and the last argument, 5, is the request id; the radio logs it as the
        // sequence and it comes back as requestId.
        phone.call("SendTMSMessage", 1001, 12, 0, "Hello Anna", 1797000000000L, 5);
        radio.await("tms: text to 1001 from 192.168.10.3 (seq 5): Hello Anna -> ack sent", WAIT);
        String delivered = phone.awaitUnity("SetDeliveredMessage", WAIT);
        assertTrue(delivered, delivered.contains("\"chatId\":\"1001\"") && delivered.contains("\"requestId\":\"5\""));
        phone.call("SendGroupTMSMessage", 2001, 12, 0, "Hello all", 1797000000000L, 6);
        radio.await("tms: text to 2001 from 192.168.10.3 (seq 6): Hello all", WAIT);

        // The radio sends a text from 1002 to the phone; the app must ack it and raise a
        // notification.
        radio.send("text 1002 Hello phone");
        String received = phone.awaitUnity("SetReceivedMessages", WAIT);
        assertTrue(received, received.contains("Hello phone") && received.contains("\"chatId\":\"1002\""));
        radio.await("tms: phone acked text", WAIT);
        phone.awaitLog("notification", WAIT);
        // A text on the dmr path arrives through the same SetReceivedMessages method.
        radio.send("dmr 1003 Over DMR");
        assertTrue(phone.awaitUnity("SetReceivedMessages", WAIT).contains("Over DMR"));
    }

    @Test
    public void textWithTheIdOfAnEarlierDeliveredTextIsDeliveredToo() {
        connected();
        phone.call("ChangeFileTransferConfig", 2000, 512, 3000, 5, 0); // 2 s timeout
        phone.call("SendTMSMessage", 1001, 12, 0, "Hello Anna", 1797000000000L, 5);
        awaitUnity("SetDeliveredMessage", "\"requestId\":\"5\"");
        // 2.5 s goes past the 2 s timeout set above before the second text is sent.
        phone.idle(2500);
        phone.call("SendTMSMessage", 1001, 12, 0, "Hello again", 1797000000000L, 37); // goes out with sequence 5 too
        radio.await("tms: text to 1001 from 192.168.10.3 (seq 5): Hello again -> ack sent", WAIT);
        // The helper skips deliveries for other ids; the second delivery must be reported under
        // request id 37, not 5.
        awaitUnity("SetDeliveredMessage", "\"requestId\":\"37\"");
    }

    @Test
    public void textToARadioNotOnTheAirTimesOut() {
        connected();
        phone.call("ChangeFileTransferConfig", 2000, 512, 3000, 5, 0); // 2 s timeout
        phone.call("SendTMSMessage", 1999, 12, 0, "Anyone?", 1797000000000L, 7);
        radio.await("tms: text for a radio not on the air", WAIT);
        String timeout = phone.awaitUnity("ReceivedNotifyMessage", 45000); // after the 30 s resend
        // Here requestId is written without quotes, unlike in SetDeliveredMessage.
        assertTrue(timeout, timeout.contains("Request timeout") && timeout.contains("\"requestId\":7"));
    }

    /** A file of n bytes with a pattern, in the build folder. */
    static File file(String name, int n) throws Exception {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++)
            b[i] = (byte) (i * 7 + i / 512);
        // The path is made absolute because it is handed on to the app and to the radio.
        File f = new File("target/" + name).getAbsoluteFile();
        Files.write(f.toPath(), b);
        return f;
    }

    @Test
    public void filesGoToAndComeFromTheFarPhone() throws Exception {
        connected();
        phone.call("SetApplicationFocus", "true");
        phone.call("SendNewFile", new File("target/no-such.bin").getAbsolutePath(), 1001, 500, 12); // gone since it was picked
        // Three seconds let the attempt on the missing file end before a real file is sent.
        phone.idle(3000);
        File out = file("to-anna.bin", 1300);
        phone.call("SendNewFile", out.getPath(), 1001, 501, 12);
        // At 512 bytes a chunk, 1300 bytes go as 512, 512 and 276.
        radio.await("file: session 501 to 1001: to-anna.bin, 1300 bytes in chunks of 512", WAIT);
        radio.await("file: received to-anna.bin (1300 bytes) for 1001", 2 * WAIT);
        assertTrue(phone.awaitUnity(BluetoothUnityPlayerActivity.FinishSendChatMessage, WAIT).contains("\"id\":501"));
        // The radio keeps received files under target/radio-files, and this one is compared byte
        // for byte with the file that was sent.
        assertArrayEquals(Files.readAllBytes(out.toPath()), Files.readAllBytes(new File("target/radio-files/to-anna.bin").toPath()));

        // Two senders, 2000 and 700 bytes, each checked by receive().
        receive(1002, "from-boris.bin", 2000, WAIT);
        receive(1001, "from-anna.bin", 700, WAIT);
        phone.idle(1000); // each file's download service has ended, its worker thread with it
        assertTrue(Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("IntentService[FileDownloadIntentService]")));

        Application app = RuntimeEnvironment.getApplication(); // no viewer for .bin files, only the chooser
        ResolveInfo chooser = new ResolveInfo();
        chooser.activityInfo = new ActivityInfo();
        chooser.activityInfo.packageName = "android";
        chooser.activityInfo.name = "Chooser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_CHOOSER), chooser);
        // checkActivities(true) makes Robolectric's startActivity throw when no activity resolves
        // an intent. Only ACTION_CHOOSER was given one, so tapping Open passes only if the app
        // starts a chooser.
        shadowOf(app).checkActivities(true);
        phone.tap("Open");
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).getNextStartedActivity().getAction());
    }

    /** A file of n bytes from that radio, received whole and held once in the chat log under the id Unity got. */
    void receive(int from, String name, int n, long wait) throws Exception {
        File in = file(name, n);
        // The radio is told to send the file as coming from radio from.
        radio.send("file " + from + " " + in.getPath());
        // Only this first wait uses the caller's wait; the later ones use twice WAIT.
        JSONObject start = new JSONObject(phone.awaitUnity(BluetoothUnityPlayerActivity.CreateReceiveChatMessage, wait));
        assertEquals(from, start.getInt("senderRadioID"));
        String done = phone.awaitUnity(BluetoothUnityPlayerActivity.FinishReceiveChatMessage, 2 * WAIT);
        String path = new JSONObject(done).getString("filePath");
        assertArrayEquals(Files.readAllBytes(in.toPath()), Files.readAllBytes(new File(path).toPath()));
        radio.await("file: sent " + name + " to phone from " + from, 2 * WAIT);
        // Filtering the chat log by file name must give exactly one entry, with the id from the
        // start message, so no entry is missing and none is added twice for one file.
        assertEquals(List.of(start.getString("id")), JsonObjectsDataContainer.transferLogs.stream()
                .filter(l -> l.m_text.contains(name)).map(l -> l.requestId).collect(Collectors.toList()));
    }

    @Test
    public void lostFileDataIsReportedAndSentAgain() throws Exception {
        // With data_loss_every=2 the radio loses part of the data, so it reports missing offsets
        // and the app must send them again.
        connected("data_loss_every=2");
        phone.call("ChangeFileTransferConfig", 300000, 256, 3000, 5, 0); // 256-byte chunks
        // At 256 bytes a chunk, 1500 bytes make five full chunks and one of 220.
        File out = file("lossy.bin", 1500);
        phone.call("SendNewFile", out.getPath(), 1001, 502, 12);
        radio.await("in chunks of 256", WAIT);
        radio.await("file: session 502 misses offsets", 2 * WAIT);
        // 3 * WAIT leaves room for the resend before the whole file is in.
        radio.await("file: received lossy.bin (1500 bytes)", 3 * WAIT);
        assertArrayEquals(Files.readAllBytes(out.toPath()), Files.readAllBytes(new File("target/radio-files/lossy.bin").toPath()));
    }

    @Test
    public void senderCancelsATransfer() throws Exception {
        connected();
        phone.call("SetApplicationFocus", "true");
        // 400000 bytes, or 782 chunks at 512, keeps the transfer running while it is cancelled.
        File out = file("big.bin", 400000);
        phone.call("SendNewFile", out.getPath(), 1001, 503, 12);
        radio.await("file: session 503", WAIT);
        phone.call("CancelTransferingFromChat", false, 503); // false: the file is our own outgoing one
        assertTrue(phone.awaitUnity(BluetoothUnityPlayerActivity.ModifyChatMessageOnCancelTransfer, WAIT).contains("Cancelled by sender"));
        // The radio must also learn of the cancel.
        radio.await("file: session 503 cancelled by the phone", 2 * WAIT);

        // The same file goes again under a new session id.
        phone.call("SendNewFile", out.getPath(), 1001, 504, 12);
        radio.await("file: session 504", WAIT);
        phone.call("Disconnect"); // ends the transfer too
        // A disconnect during a transfer is reported with the same "Cancelled by sender" text.
        assertTrue(phone.awaitUnity(BluetoothUnityPlayerActivity.ModifyChatMessageOnCancelTransfer, WAIT).contains("Cancelled by sender"));
    }

    @Test
    public void tappedTextNotificationOpensItsTextAfterAFileCame() {
        connected();
        // Without focus, the incoming text is shown as a notification.
        phone.call("SetApplicationFocus", "false");
        radio.send("text 1002 Hello phone");
        phone.awaitLog("notification You have new messages", WAIT);
        // A file notification is raised after the text one, so the tap below checks that the text
        // notification still opens its own text.
        phone.call("ShowNewTransferFileMessageNotification", "5", "77", "17.12.2026 10:00:00", "Photo received",
                false, false, true, "photo.jpg", "Received", "/sdcard/photo.jpg", "77");
        phone.awaitLog("Photo received", WAIT);
        phone.tap("You have new messages");
        Intent open;
        // Earlier started activities are skipped until the one with the notification's click
        // action.
        do open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (!NotificationUtilites.NOTIFICATION_FLAG_CLICK_ON_RECIEVE_NEW_MESSAGE.equals(open.getAction()));
        // RADIO carries the sender's id and MESSAGE the text.
        assertEquals("1002", open.getStringExtra("RADIO"));
        assertTrue(open.getStringExtra("MESSAGE"), open.getStringExtra("MESSAGE").contains("Hello phone"));
    }

    @Test
    public void notificationButtonsDisconnectAndClose() throws Exception {
        connected();
        phone.tap("Disconnect");
        phone.awaitUnity("OnDisconnect", WAIT);
        phone.awaitLog("notification Radio Messenger: Radio is not connected", WAIT);
        phone.idle(1100); // the buttons take one tap a second
        phone.tap("Close");
        phone.awaitUnity("CloseApplication", WAIT);
    }
}
