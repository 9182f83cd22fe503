/*
 * Exercises TMSService's branches under Robolectric. Each test gets a service created and started
 * once, as the activity would start it. The test then sends broadcasts or further start commands
 * and reads the results from the shadow application's record of sent broadcasts and started
 * services, or from Preferences. broadcast() idles the main looper after sending, so the service's
 * receivers have run before anything is asserted.
 */
package com.company.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.Tms.TMSClient;
import com.welriVio.FileTransferService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** TMSService's action branches: the activity's broadcasts, its start commands, the boot start. */
@RunWith(RobolectricTestRunner.class)
public class TMSServiceTest {

    Application app = RuntimeEnvironment.getApplication();
    TMSService service;

    @Before
    public void create() {
        service = Robolectric.buildService(TMSService.class).create().get();
        service.onStartCommand(new Intent(app, TMSService.class), 0, 1); // the activity's first start
    }

    void broadcast(String action) {
        app.sendBroadcast(new Intent(action).putExtra("address", "00:11:22:33:44:55"));
        // Registered receivers run on the main looper, and idling it delivers the broadcast now.
        ShadowLooper.idleMainLooper();
    }

    List<String> broadcastActions() {
        List<String> actions = new ArrayList<>();
        // This covers every broadcast the app sent, including the test's own.
        for (Intent i : shadowOf(app).getBroadcastIntents())
            actions.add(i.getAction());
        return actions;
    }

    @Test
    public void activityBroadcastsReachTheirBranches() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        broadcast(BluetoothUnityPlayerActivity.ACTION_START_DISCOVERY_BLUETOOTH_UNITY_CLIENT);
        assertTrue(adapter.isDiscovering());

        broadcast(BluetoothUnityPlayerActivity.ACTION_CONNECT_BLUETOOTH_UNITY_CLIENT);
        // Connecting ends discovery.
        assertFalse(adapter.isDiscovering());
        // the ACL events of this link now reach the service's connection receiver
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)).contains(service.connectionReceiver));

        // The flag is reset first, so a true below can only come from the disconnect branch.
        Preferences.Set_IS_MANUAL_DISCONNECT(app, false);
        broadcast(BluetoothUnityPlayerActivity.ACTION_DISCONNECT_BLUETOOTH_UNITY_CLIENT);
        assertTrue(Preferences.Get_IS_MANUAL_DISCONNECT(app));

        broadcast(BluetoothUnityPlayerActivity.ACTION_RECONNECT_FAILED);
        assertTrue(broadcastActions().contains(TMSService.ACTION_TMSSERVICE_ON_RECONNECT_ATTEMPTS_FAILED));
        // The last broadcast must be the radio-lost answer, so the service sends it after the
        // failed-attempts broadcast.
        Intent lost = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(BluetoothUnityPlayerActivity.ANSWER_RADIO_LOST, lost.getAction());
        assertEquals("false", lost.getStringExtra("RADIO_LOST"));
    }

    @Test
    public void shutdownSavesTheQueuedTexts() throws Exception {
        TMSService.connectedToRadio = false; // so the texts stay queued
        service.tmsClient = new TMSClient(12, 0);
        // The client is started here, and the finally stops it even when an assert fails.
        service.tmsClient.start();
        try {
            service.tmsClient.SendTextMessage(0x0A0B0C, 12, 0, "hi", 0L, 9);
            // On the shutdown broadcast the service writes the queue to QueuedTMSMessages.
            broadcast(service.ACTION_SHUTDOWN);
            String saved = Preferences.getSharedPreferences(app).getString("QueuedTMSMessages", "");
            // The saved JSON holds message id 9 and a dotted target ending in 10.11.12, the three
            // bytes of 0x0A0B0C.
            assertTrue(saved, saved.contains("\"MessageID\":9") && saved.contains("12.10.11.12"));
        } finally {
            service.tmsClient.stop();
        }
    }

    @Test
    public void notificationDisconnectAfterSignInUnregistersThatServerUser() {
        // Start ids 2 and 3 follow the 1 used in create(); the sign-in intent's id 5 and cai 12
        // must reach the unregister request.
        service.onStartCommand(new Intent("SignInResultConfig").putExtra("id", 5).putExtra("cai", 12), 0, 2);
        service.onStartCommand(new Intent(NotificationUtilites.NOTIFICATION_FLAG_DISCONNECT_PAN), 0, 3);

        Intent unregister;
        // Other started services are skipped until the ForceUnregisterFromPush one.
        do unregister = shadowOf(app).getNextStartedService();
        while (!"ForceUnregisterFromPush".equals(unregister.getAction()));
        assertEquals(FileTransferService.class.getName(), unregister.getComponent().getClassName());
        assertEquals(5, unregister.getIntExtra("id", -1));
        assertEquals(12, unregister.getIntExtra("cai", -1));
    }

    @Test
    public void bootStartsTheServiceToReconnect() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        // BootBroadcast receives BOOT_COMPLETED and starts the service with its BOOT_FINISH
        // action.
        assertEquals(BootBroadcast.BOOT_FINISH, shadowOf(app).getNextStartedService().getAction());
    }
}
