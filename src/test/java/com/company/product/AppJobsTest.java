/*
 * Runs app jobs end to end in Robolectric through the harness Phone. call invokes an app method by
 * name and returns its result, awaitUnity waits for a named message the app sends to the front
 * end, awaitLog waits for a log line, and unity lists what was sent. Each test starts its own
 * Phone, which close shuts down afterwards. Static state shared between tests,
 * TMSService.connectedToRadio and the transfer log list, is reset around each test. A MediaPlayer
 * create listener collects every player the app makes so the audio checks can reach it.
 */
package com.company.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Environment;
import android.provider.Settings;
import android.view.Surface;
import android.view.WindowManager;

import com.welriVio.RadioFileTransfer.JsonDataForLogs;
import com.welriVio.RadioFileTransfer.JsonObjectsDataContainer;

import harness.Phone;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Jobs 1-3, 6, 12 and 19-21 of PLAN.md, each as Unity drives it through the activity and services. */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {

    /**
     * Timeout in milliseconds for most of the waits.
     */
    static final long WAIT = 5000;
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled in creation order by the listener set in reset.
     */
    final List<MediaPlayer> players = new ArrayList<>();
    Phone phone;

    @Before
    public void reset() {
        // Registered before the app runs, so that no player is missed.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        TMSService.connectedToRadio = false;
        // This list is static and would otherwise carry entries between tests.
        JsonObjectsDataContainer.transferLogs.clear();
    }

    @After
    public void close() {
        if (phone != null)
            phone.close();
        // A test may set the flag to true, so it is put back for the next test.
        TMSService.connectedToRadio = false;
    }

    /**
     * Builds one Key/Value pair as the app writes it, so param("A","b") gives
     * {"Key":"A","Value":"b"}. The results are matched with contains, so spacing and key order
     * must be exactly these.
     */
    static String param(String key, String value) {
        return "{\"Key\":\"" + key + "\",\"Value\":\"" + value + "\"}";
    }

    @Test
    public void startRunsTheServiceAndTakesTheNotificationsLaunchParameters() {
        TMSService.connectedToRadio = true; // the service is still connected from an earlier run
        phone = Phone.start();
        assertNotNull(phone.service(TMSService.class));
        assertTrue(phone.activity().connected); // from its CurrentStatus
        // With no launch parameters the list is empty.
        assertEquals("{\"parameters\":[]}", phone.call("LoadLaunchParameters"));

        // the notification's connect button
        Preferences.SetDeviceAddress(app, Phone.RADIO_ADDRESS);
        // The connect action, sent to the service as the notification's button would send it,
        // after the device address has been stored.
        app.startService(new Intent(app, TMSService.class).setAction(NotificationUtilites.NOTIFICATION_FLAG_CONNECT));
        String command = phone.awaitUnity(BluetoothUnityPlayerActivity.UNITY_FUNCTION_NAME_RecieveNativeCommands, WAIT);
        assertTrue(command, command.contains(param(Preferences.COMMAND_START, Preferences.PARAM_NEED_CONNECT)));
        // The activity started by the service. Its intent is kept so that a fresh start can read
        // its extras.
        Intent launch = shadowOf(app).getNextStartedActivity();
        phone.close();
        while (shadowOf(app).getNextStartedService() != null) ; // the closed activity's

        // Restarting with that intent turns its extras into launch parameters: address, name and
        // the connect command.
        phone = Phone.start(launch);
        String params = (String) phone.call("LoadLaunchParameters");
        assertTrue(params, params.contains(param(Preferences.PARAM_DEVICE_ADDRESS, Phone.RADIO_ADDRESS)));
        assertTrue(params, params.contains(param(Preferences.PARAM_DEVICE_NAME, "Radio")));
        assertTrue(params, params.contains(param(Preferences.COMMAND_START, Preferences.PARAM_NEED_CONNECT)));
    }

    @Test
    public void appReceiversTakeOnlyTheSystemsAndTheAppsOwnBroadcasts() throws Exception {
        phone = Phone.start();
        phone.call("DeleteMessage", "0"); // starts FileTransferService with its RESPONSE receiver
        phone.call("Search"); // registers the search's Bluetooth receiver
        // Actions the app broadcasts to itself. These must be NOT_EXPORTED.
        List<String> own = List.of("SendUnityMessage", BluetoothUnityPlayerActivity.ACTION_CONNECT_BLUETOOTH_UNITY_CLIENT, "RESPONSE");
        // System broadcasts. These must stay open, or they would not arrive.
        List<String> bluetooth = List.of(BluetoothDevice.ACTION_FOUND, BluetoothAdapter.ACTION_STATE_CHANGED);
        Set<String> checked = new HashSet<>();
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            String action = w.intentFilter.getAction(0);
            if (own.contains(action) || bluetooth.contains(action)) {
                // Compares only the NOT_EXPORTED bit: own actions need it and system actions need
                // 0.
                assertEquals(action, own.contains(action) ? Context.RECEIVER_NOT_EXPORTED : 0, w.flags & Context.RECEIVER_NOT_EXPORTED);
                checked.add(action);
            }
        }
        // All five actions were found, so none of the receivers went unchecked.
        assertEquals(5, checked.size());

        // another app's broadcast of an app action doesn't reach the activity; the app's own does
        PackageInfo other = new PackageInfo();
        other.packageName = "org.example.other";
        other.applicationInfo = new ApplicationInfo();
        other.applicationInfo.packageName = other.packageName;
        // Installing the package lets createPackageContext return a context for it.
        shadowOf(app.getPackageManager()).installPackage(other);
        app.createPackageContext(other.packageName, 0).sendBroadcast(new Intent("SendUnityMessage").putExtra("func", "Probe").putExtra("message", "other app"));
        app.sendBroadcast(new Intent("SendUnityMessage").putExtra("func", "Probe").putExtra("message", "own"));
        // The Probe value must be own: the other package's broadcast is expected never to reach
        // the activity.
        assertEquals("own", phone.awaitUnity("Probe", WAIT));
    }

    @Test
    public void bluetoothAdapterStateIsReadAndSet() {
        phone = Phone.start();
        assertEquals(true, phone.call("CheckBluetoothAdapter"));
        assertEquals(true, phone.call("GetBluetoothState"));

        phone.call("SetBluetoothState", false);
        // Turning the adapter off is confirmed with "false", after which both checks read false.
        assertEquals("false", phone.awaitUnity("OnSetBluetoothState", WAIT));
        assertEquals(false, phone.call("GetBluetoothState"));
        assertEquals(false, phone.call("CheckBluetoothAdapter"));
        // With Bluetooth off, the app also reports UNITY_NEED_TO_ENABLE_BT as an error.
        assertEquals(BluetoothUnityPlayerActivity.UNITY_NEED_TO_ENABLE_BT, phone.awaitUnity("OnNativeError", WAIT));

        phone.call("SetBluetoothState", true);
        assertEquals("true", phone.awaitUnity("OnSetBluetoothState", WAIT));
    }

    @Test
    public void searchFindsTheRadioAndBondedDevicesListIt() {
        phone = Phone.start();
        // The harness's radio is reported by name and address, and as already bonded.
        String radio = "{\"Name\":\"Radio\",\"Address\":\"" + Phone.RADIO_ADDRESS + "\",\"Bond\":\"BOND_BONDED\"}";
        phone.call("Search");
        // A search reports its start, then each device found, then its end.
        phone.awaitUnity("OnStartDeviceSearch", WAIT);
        assertEquals(radio, phone.awaitUnity("OnRecieveBluetoothDevice", WAIT));
        phone.awaitUnity("OnFinishDiscovery", WAIT);

        phone.call("Search");
        phone.call("StopSearch");
        // StopSearch ends the discovery early, so a 1 s wait is enough.
        phone.awaitUnity("OnFinishDiscovery", 1000);
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());

        phone.call("SendBondedDevices");
        // The bonded list is the same device JSON wrapped in Items.
        assertEquals("{\"Items\":[" + radio + "]}", phone.awaitUnity("OnReceiveBondedBluetoothDevice", WAIT));
    }

    @Test
    public void checkServiceStateAnswersTheScreenThatAsked() {
        phone = Phone.start();
        Preferences.SetDeviceAddress(app, Phone.RADIO_ADDRESS);
        phone.call("CheckServiceState", true);
        String state = phone.awaitUnity(BluetoothUnityPlayerActivity.UNITY_FUNCTION_NAME_OnCheckConnectState, WAIT);
        // With true the state goes to the Canvas object; with false, below, it goes to
        // BluetoothManager.
        assertTrue(phone.unity().contains("Canvas.OnCheckConnectState(" + state + ")"));
        assertTrue(state, state.contains(param("DEVICE_ADDRESS", Phone.RADIO_ADDRESS)));
        assertTrue(state, state.contains(param("CONNECTED", "false")));
        // Nothing is connected or running in this test, so both flags read false.
        assertTrue(state, state.contains(param("TMS_RUNING", "false")));

        phone.call("CheckServiceState", false);
        state = phone.awaitUnity(BluetoothUnityPlayerActivity.UNITY_FUNCTION_NAME_OnCheckConnectState, WAIT);
        assertTrue(phone.unity().contains("BluetoothManager.OnCheckConnectState(" + state + ")"));
    }

    /**
     * Shows a received file message with the given request id in chat 77 at 10:00.
     */
    void fileMessage(String requestId) {
        phone.call("ShowNewTransferFileMessageNotification", requestId, "77", "17.12.2026 10:00:00", "Photo received",
                false, false, true, "photo.jpg", "Received", "/sdcard/photo.jpg", "77");
    }

    @Test
    public void storedMessagesReachUnityOnceWhenAskedOrFocused() {
        phone = Phone.start();
        // Out of focus, new messages are stored and notified instead of delivered.
        phone.call("SetApplicationFocus", "false");
        fileMessage("5");
        // The notification's log line carries the time taken from the date, the chat in quotes and
        // the text.
        phone.awaitLog("notification Radio Messenger: 10:00 \"77\": Photo received", WAIT);

        phone.call("CheckRecievedMessages");
        String messages = phone.awaitUnity("SetReceivedMessages", WAIT);
        assertTrue(messages, messages.contains("\"chatId\":\"77\"") && messages.contains("\"requestId\":\"5\"")
                && messages.contains("\"text\":\"photo.jpg\"") && messages.contains("\"fileStatus\":\"Received\""));
        // Handing the stored messages over also cancels the file-message notification.
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(TMSService.GET_FILE_MESSAGE_NOTIFICATION_ID()));
        phone.call("CheckRecievedMessages");

        fileMessage("6");
        phone.call("SetApplicationFocus", "true");
        messages = phone.awaitUnity("SetReceivedMessages", WAIT);
        // Regaining focus delivers the new message only; message 5 was already handed over and is
        // not sent again.
        assertTrue(messages, messages.contains("\"requestId\":\"6\"") && !messages.contains("\"requestId\":\"5\""));

        // the file service's chat log too, while it runs beside the radio
        log(77, "9");
        // Entries in the transfer log join the stored messages once the app has started with a
        // connection.
        phone.call("UnityAppStartedWithConnect");
        phone.call("CheckRecievedMessages");
        messages = phone.awaitUnity("SetReceivedMessages", WAIT);
        assertTrue(messages, messages.contains("\"requestId\":\"9\""));
        phone.call("NeedDeleteTemporaryMessages");
        // NeedDeleteTemporaryMessages empties the shared transfer log.
        assertTrue(JsonObjectsDataContainer.transferLogs.isEmpty());
    }

    @Test
    public void fileMessageWithoutIdIsStoredOnceThroughItsUpdates() {
        phone = Phone.start();
        phone.call("SetApplicationFocus", "false");
        // The first update of a file message with request id 0, still receiving.
        phone.call("ShowNewTransferFileMessageNotification", "0", "77", "17.12.2026 10:00:00", "Receiving photo",
                false, true, true, "photo.jpg", "Receiving", "/sdcard/photo.jpg", "77");
        fileMessage("0"); // the same file, received
        phone.call("CheckRecievedMessages");
        String messages = phone.awaitUnity("SetReceivedMessages", WAIT);
        // Counting "chatId" gives the number of messages: split makes one more piece than there
        // are matches, so exactly one is stored.
        assertEquals(messages, 1, messages.split("\"chatId\"").length - 1);
        // The one stored message carries the latest status.
        assertTrue(messages, messages.contains("\"fileStatus\":\"Received\""));
    }

    /**
     * Puts an entry straight into the shared transfer log.
     */
    static void log(int chatId, String requestId) {
        JsonDataForLogs entry = new JsonDataForLogs();
        entry.m_chatId = chatId;
        entry.requestId = requestId;
        JsonObjectsDataContainer.transferLogs.add(entry);
    }

    @Test
    public void chatLogLosesDeletedMessagesAndClearedChatsAndTheAppQuits() {
        phone = Phone.start();
        log(77, "1");
        log(77, "2");
        log(78, "3");
        // Deleting by request id removes only entry 1.
        phone.call("DeleteMessage", "1");
        // Clearing chat 78 removes its entry 3, which leaves entry 2 alone.
        phone.call("ClearCachedAndroidMessages", 78);
        assertEquals(1, JsonObjectsDataContainer.transferLogs.size());
        assertEquals("2", JsonObjectsDataContainer.transferLogs.get(0).requestId);

        phone.call("TerminateApp");
        // TerminateApp tells QuitAppWindow to quit, with an empty argument.
        assertEquals("", phone.awaitUnity("QuitApplication", WAIT));
        assertTrue(phone.unity().contains("QuitAppWindow.QuitApplication()"));
    }

    /**
     * Writes a width × height gradient JPEG at quality 100. Red grows with x and green with y, so
     * at x = 200 of 400 red is 200 × 255 / 400 = 127. The varied pixels give the compressors
     * something to shrink.
     */
    File picture(String name, int width, int height) throws Exception {
        File f = new File(app.getFilesDir(), name);
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < width; x++)
            for (int y = 0; y < height; y++)
                b.setPixel(x, y, 0xFF000000 | (x * 255 / width) << 16 | (y * 255 / height) << 8);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        return f;
    }

    @Test
    public void filesArePickedOpenedPreviewedCompressedAndPlayed() throws Exception {
        phone = Phone.start();
        File photo = picture("photo.jpg", 400, 300);

        phone.call("AndroidOpenFileDialog");
        phone.pickFile(photo.getPath());
        // The picked file's path comes back to the front end unchanged.
        assertEquals(photo.getPath(), phone.awaitUnity("OnGetFilePathToTransfer", WAIT));

        phone.call("OpenFileDirectory", photo.getPath());
        // The started intent wraps a VIEW intent in EXTRA_INTENT, and that VIEW intent is the one
        // checked.
        Intent view = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/*", view.getType());
        // The file is shared through the app's provider at package + ".provider", under files/.
        assertEquals("content://" + app.getPackageName() + ".provider/files/photo.jpg", view.getData().toString());

        phone.video(photo.getPath());
        byte[] preview = (byte[]) phone.call("GetVideoPreview", photo.getPath());
        // The preview bytes must decode as an image.
        assertNotNull(BitmapFactory.decodeByteArray(preview, 0, preview.length));

        long before = photo.length();
        phone.call("CompressImage", photo.getPath());
        assertTrue(photo.length() < before);
        // CompressImage rewrites the file smaller without changing its 400-pixel width.
        assertEquals(400, BitmapFactory.decodeFile(photo.getPath()).getWidth());

        File big = picture("big.jpg", 800, 600);
        phone.call("NewCompress", big.getPath());
        assertTrue(big.length() < 11 * 1024); // the default limit, 10 KB + 1
        assertEquals(800, BitmapFactory.decodeFile(big.getPath()).getWidth());

        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath(), phone.call("GetDCIMAndroidPath"));

        assertEquals(1000, phone.call("SetMessageAudioPath", "/sdcard/voice.amr"));
        // The newest player, made when the audio path was set.
        MediaPlayer player = players.get(players.size() - 1);
        phone.call("PlayMessageAudio");
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        phone.call("PauseMessageAudio");
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player).getState());
    }

    @Test
    @Config(qualifiers = "land-xhdpi")
    public void deviceHelpersReportAndChangeTheDevice() throws Exception {
        phone = Phone.start();
        // The land-xhdpi qualifier gives density 2.0 and landscape.
        assertEquals(2.0f, phone.call("GetDensity"));
        assertEquals(2, phone.call("GetScreenOrientation")); // Configuration.ORIENTATION_LANDSCAPE
        assertEquals(true, phone.call("isLandscapeLeft"));
        shadowOf(app.getSystemService(WindowManager.class).getDefaultDisplay()).setRotation(Surface.ROTATION_270);
        // Rotation 270 no longer counts as landscape left.
        assertEquals(false, phone.call("isLandscapeLeft"));

        phone.call("GoToSettings");
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        phone.call("GoToSettingsIntent");
        // The location settings action shows up in the log.
        phone.awaitLog(Settings.ACTION_LOCATION_SOURCE_SETTINGS, WAIT);

        assertEquals(true, phone.call("CheckIfGpsIsEnabled"));
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        assertEquals(false, phone.call("CheckIfGpsIsEnabled"));

        assertEquals(true, phone.call("IsWifiEnabled"));
        phone.call("DisableWiFi");
        assertEquals(false, phone.call("IsWifiEnabled"));

        ActivityManager am = app.getSystemService(ActivityManager.class);
        List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>();
        for (String pkg : new String[]{app.getPackageName(), "org.example.other"}) {
            ActivityManager.RunningAppProcessInfo p = new ActivityManager.RunningAppProcessInfo(pkg, 1, new String[]{pkg});
            processes.add(p);
        }
        PackageInfo other = new PackageInfo();
        other.packageName = "org.example.other";
        shadowOf(app.getPackageManager()).installPackage(other);
        // The shadow reports two running processes, the app's own and the other installed package.
        shadowOf(am).setProcesses(processes);
        phone.call("killBackgroundProcesses");
        long end = System.currentTimeMillis() + WAIT;
        // The kill may happen later, so this polls in 20 ms idle steps for up to WAIT.
        while (shadowOf(am).getBackgroundPackage() == null && System.currentTimeMillis() < end)
            phone.idle(20);
        // The recorded package is the other app's, not the app's own.
        assertEquals("org.example.other", shadowOf(am).getBackgroundPackage());

        StoragePermissionReceiver receiver = phone.callback(StoragePermissionReceiver.class);
        // No storage permission at first.
        assertEquals(false, phone.call("CheckForStoragePermission"));
        phone.call("RequestStoragePermission", receiver, 0);
        // The logged result matches the number passed with the request.
        phone.awaitLog("StoragePermissionReceiver.OnPermissionResult(0)", WAIT);
        phone.call("RequestStoragePermission", receiver, 1);
        // Grants the permission on the screen the request opened.
        phone.allow(); // the fragment's screen
        phone.awaitLog("StoragePermissionReceiver.OnPermissionResult(1)", WAIT);
        assertEquals(true, phone.call("CheckForStoragePermission"));

        assertEquals("UTC", SystemTime.GetUTCSystemTime("zzz"));
        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "24");
        // The TIME_12_24 setting of "24" selects the 24-hour clock.
        assertTrue(SystemTime.Is24ClockFormat());
        SystemTime.GetSystemTimeInMAIN();
        // The time arrives as text in SimpleDateFormat's default pattern.
        Date sent = new SimpleDateFormat().parse(phone.awaitUnity("AN_GETTIME_RESULT", WAIT)); // GetLocalTime's form
        // The time sent must be within 120_000 ms, two minutes, of the current time.
        assertTrue(Math.abs(sent.getTime() - System.currentTimeMillis()) < 120_000);
    }
}
