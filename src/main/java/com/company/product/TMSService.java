/*
 * Keeps a Bluetooth PAN link to a radio and runs an XCMP session and TMS/DMR text clients over it,
 * reporting each state change to the app through Broadcaster commands. Requests arrive as
 * start-command actions and as broadcasts. A connect goes Connect, then bonding or ConnectPAN,
 * then OnConnectPAN, which derives XNLHost and calls ConnectRadio; ConnectRadio starts the XCMP
 * connect with a one-second retry timer and creates the TMS clients on first use. ACL, network and
 * connectivity callbacks drive OnConnectPAN and OnDisconnectPAN, and an unplanned loss runs
 * Reconnect's attempt timer. The stored manual-disconnect flag, with isstoptimer,
 * isSearchingForReconnect and the static connectedToRadio, decides whether a drop reconnects,
 * whether a start restarts the radio and when the service stops itself. Received messages are
 * stored and notified while the app lacks focus and flushed to it as JSON later.
 */
package com.company.product;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.text.format.DateFormat;
import android.util.Log;

import com.Tms.CAINetwork;
import com.Tms.Constants;
import com.Tms.Messages.TMSSimpleTextMessage;
import com.Tms.OnDeliverMessageEvent;
import com.Tms.OnTMSMessageTimeout;
import com.Tms.OnTMSSimpleMessageRecieveEvent;
import com.Tms.TMSClient;
import com.Tms.TMSDmrClient;
import com.Belrevik.Delegates.XcmpConnectionDelegate;
import com.Belrevik.Delegates.XcmpDisconnectionDelegate;
import com.Belrevik.Delegates.XcmpErrorDelegate;
import com.Belrevik.Delegates.XcmpMessageReceived;
import com.Belrevik.Delegates.XcmpSysMapBroadcastDelegate;
import com.Belrevik.Enum.StatusCondition;
import com.Belrevik.Enum.VerInfoDeviceType;
import com.Belrevik.Enum.XcmpError;
import com.Belrevik.Interfaces.IContactsProgress;
import com.Belrevik.Messages.XcmpMessage;
import com.Belrevik.Messages.XcmpRadioStatusReply;
import com.Belrevik.Xcmp;
import com.Pelletro.Delegates.MessageSendStatusDelegate;
import com.Pelletro.Enums.SendStatus;
import com.Pelletro.Messages.XnlMessage;
import com.welriVio.FileTransferService;
import com.motorola.Console;
import com.motorola.SysmapDevice;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the IPanConnect methods Connect, Disconnect and OnStartSearch, which are reached both
 * from the activity's broadcasts and from start-command actions. State lives in instance fields of
 * the running instance, except IsMessagesBlocked, IsDisplay and connectedToRadio, which are static
 * and readable from other classes.
 */
public class TMSService extends Service implements IPanConnect
{
    String LOG_TAG = "(UNITY) ANDROID BLUETOOTH MESSENGER SERVICE TMSService";
    /**
     * Action names that are broadcast through Broadcaster.SendBroadcastCommand to report
     * discovery, bonding, PAN and radio connection, radio loss and failed reconnects. A listener
     * has to use these string values, so the values, not the field names, are what must stay
     * stable.
     */
    static public String ACTION_TMSSERVICE_ON_DEVICE_CONNECTION_FAILED = "ACTION_TMSSERVICE_ON_DEVICE_CONNECTION_FAILED";
    static public String ACTION_TMSSERVICE_ON_DEVICE_BOND_STATE_CHANGE = "ACTION_TMSSERVICE_ON_DEVICE_BOND_STATE_CHANGE";
    static public String ACTION_TMSSERVICE_DISCOVER_DEVICE = "ACTION_TMSSERVICE_DISCOVER_DEVICE";
    static public String ACTION_TMSSERVICE_FINISH_DISCOVERY = "ACTION_TMSSERVICE_FINISH_DISCOVERY";
    static public String ACTION_TMSSERVICE_ON_CONNECT_DEVICE = "ACTION_TMSSERVICE_ON_CONNECT_DEVICE";
    static public String ACTION_TMSSERVICE_ON_DISCONNECT_DEVICE = "ACTION_TMSSERVICE_ON_DISCONNECT_DEVICE";
    static public String ACTION_TMSSERVICE_ON_RADIO_LOST  = "ACTION_TMSSERVICE_ON_RADIO_LOST";
    static public String ACTION_TMSSERVICE_ON_RECONNECT_ATTEMPTS_FAILED = "TMSSERVICE_ON_RECONNECT_ATTEMPTS_FAILED";

    /**
     * Action of the reply to COMMAND_CHECK_CONNECT_DEVICE. It carries device address and name, PAN
     * state, the manual-disconnect flag, the chat, message-block and display flags, TMS_RUNING and
     * logoScene.
     */
    static public String COMMAND_TMSSERVICE_ANSWER_CHECK_CONNECT_DEVICE = "COMMAND_TMSSERVICE_ANSWER_CHECK_CONNECT_DEVICE";

    /**
     * XCMP_STATUS, XCMP_RADIO_ID and XCMP_VerInfo are the COMMAND values accepted by
     * OnRequestXCMPCommand and echoed back in ANSWER_XCMP_COMMAND replies. The other names are
     * actions of broadcasts and start commands.
     */
    static public String XCMP_STATUS = "XCMP_STATUS";
    static public String XCMP_RADIO_ID = "XCMP_RADIO_ID";
    static public String XCMP_VerInfo = "XCMP_VER_INFO";
    static public String XCMP_STATUS_CHANGE = "XCMP_STATUS_CHANGE";
    static public String XCMP_BLOCK_MESSAGES = "XCMP_BLOCK_MESSAGES";
    static public String XCMP_CANT_CONNECT = "XCMP_CANT_CONNECT";
    static public String ANSWER_XCMP_COMMAND = "ANSWER_XCMP_COMMAND";
    static public String REQUEST_XCMP_COMMAND = "REQUEST_XCMP_COMMAND";

    static public String ANSWER_TMS_STATE = "ANSWER_TMS_STATE";
    static public String REQUEST_TMS_STATE = "REQUEST_TMS_STATE";

    /**
     * Foreground notification id. The text and file message notifications use the next two ids,
     * 121215 and 121216, so CheckRecievedMessages can clear them without touching the foreground
     * one.
     */
    static public int NOTIFICATION_ID = 121214;
    static public int GET_TEXT_MESSAGE_NOTIFICATION_ID() {return NOTIFICATION_ID + 1;}
    static public int GET_FILE_MESSAGE_NOTIFICATION_ID() {return NOTIFICATION_ID + 2;}
    /**
     * Contacts flow: REQUEST_RADIO_CONTACTS starts GetContacts and CANCEL_RADIO_CONTACTS runs
     * CancelContacts. The result returns as ANSWER_RADIO_CONTACTS, or an error as
     * ANSWER_RADIO_CONTACTS_ERROR.
     */
    static public String REQUEST_RADIO_CONTACTS = "REQUEST_RADIO_CONTACTS";
    static public String ANSWER_RADIO_CONTACTS = "ANSWER_RADIO_CONTACTS";
    static public String ANSWER_RADIO_CONTACTS_ERROR = "ANSWER_RADIO_CONTACTS_ERROR";
    static public String CANCEL_RADIO_CONTACTS = "CANCEL_RADIO_CONTACTS";
    /**
     * ON_RECIEVE_NEW_MESSAGE carries a MESSAGES extra built by CreateJsonFromMessages.
     * ON_DELIVER_MESSAGE carries the DATE, REQUEST_ID and RADIO_ID of a delivered text, and
     * ON_PAN_CONNECTED_RADIO_IP carries the derived radio address under "ip".
     */
    static public String ON_RECIEVE_NEW_MESSAGE = "ON_RECIEVE_NEW_MESSAGE";
    static public String ON_DELIVER_MESSAGE = "ON_DELIVER_MESSAGE";
    static public String ON_PAN_CONNECTED_RADIO_IP = "ON_PAN_CONNECTED_RADIO_IP";

    /**
     * Created in the XCMP OnConnect handler around the current _xcmp. It stays null until the
     * first XCMP connection and is replaced on each later one.
     */
    public ChanellZoneController controller;
    /**
     * Time of the last accepted notification action, shared by the disconnect, connect, cancel,
     * destroy and reconnect actions. A tap within 1000 ms of the previous one of any of these is
     * dropped. The time is still moved forward, so a burst of rapid taps keeps being dropped.
     */
    private long lastActionClickTime;
    MediaPlayer soundPlayer;
    /**
     * -1 means no server registration is known. SignInResultConfig fills both values. The
     * disconnect notification action uses them to ask FileTransferService to unregister, then
     * resets them to -1.
     */
    private int currentServerId = -1;
    private int currentServerCai = -1;
    /**
     * Cache of the radio's Bluetooth device. SetCurrentConnectedBluetoothDevice also stores its
     * address, so GetCurrentConnectedBluetoothDevice can find the device again after the service
     * is recreated.
     */
    BluetoothDevice mConnectedDevice = null;
    /**
     * Returned from onUnbind; false, so onRebind is not requested.
     */
    boolean mAllowRebind = false;
    /**
     * mConnectionTimer is the 15-second poll of ConnectPAN(device), and mReconnectTimer is the
     * 5-second attempt timer of Reconnect. StopTimers cancels both.
     */
    CountDownTimer mConnectionTimer = null;
    CountDownTimer mReconnectTimer = null;
    /**
     * Time of the last ACL connect or disconnect. An unrequested ACL disconnect within 15000 ms of
     * it is treated as the radio refusing the link.
     */
    long last_ACL_connected_time = 0;
    /**
     * Set once the chat screen has run. It picks which foreground notification is shown and is
     * reported in the check-connect answer.
     */
    boolean mIsChatRunOnce = false;
    /**
     * True only between onCreate and the first onStartCommand, so the automatic Restart at the end
     * of onStartCommand is considered once per service instance.
     */
    boolean isCreatedMark = false;
    boolean isrunlist = false;
    /**
     * Set true when ACTION_CLOSE_BLUETOOTH_UNITY_CLIENT arrives and false after
     * ACTION_OPEN_BLUETOOTH_UNITY_CLIENT. While true, manual disconnects stop the service,
     * delivery and timeout events are stored instead of reported, and Disconnect runs
     * DisconnectPAN on the calling thread.
     */
    boolean workingInBackground = false;
    /**
     * Set by the BOOT_FINISH action. The next full OnConnectPAN tells FileTransferService
     * PhoneRebooted and clears it.
     */
    boolean phoneRebooted = false;
    boolean disconnectFromUnity = false;
    /**
     * Action string of the system shutdown broadcast; ServiceMessageReciever saves the TMS queue
     * when it arrives.
     */
    String ACTION_SHUTDOWN = "android.intent.action.ACTION_SHUTDOWN";
    /**
     * Pattern used to parse the DATE extra of SHOW_NEW_MESSAGE_FILE_TRANSFER: day.month.year, then
     * 24-hour time with seconds.
     */
    String DATE_TIME_FORMAT = "dd.MM.yyyy HH:mm:ss";

    /**
     * Static so other classes can read them without the service instance. IsMessagesBlocked comes
     * from RequestMessagesMode and IsDisplay from XCMP's OnConnect. connectedToRadio is set by
     * ConnectRadio and cleared on PAN loss or on a failed XCMP connect.
     */
    static public boolean IsMessagesBlocked;
    static public boolean IsDisplay;
    static public boolean connectedToRadio = false;

    /**
     * Caches the device and stores its address. Later lookups after a service restart rely on that
     * stored address.
     */
    void SetCurrentConnectedBluetoothDevice(BluetoothDevice bluetoothDevice)
    {
        mConnectedDevice = bluetoothDevice;
        Preferences.SetDeviceAddress(getApplicationContext(), bluetoothDevice.getAddress());
    }

    /**
     * Returns the cached device or, when there is none, searches the bonded devices for the stored
     * address. It returns null when no bonded device matches, for example after the radio was
     * unpaired. Callers such as COMMAND_CHECK_CONNECT_DEVICE and ConnectivityChange check for
     * null.
     */
    BluetoothDevice GetCurrentConnectedBluetoothDevice()
    {
        if(mConnectedDevice == null)
        {
            String deviceAddress = Preferences.GetDeviceAddress(getApplicationContext());
            Set<BluetoothDevice> bondedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
            for (BluetoothDevice bd : bondedDevices)
            {
                if (bd.getAddress().equals(deviceAddress))
                {
                    mConnectedDevice = bd;
                    break;
                }
            }
            if (bondedDevices.size() == 0) {
                System.out.println("GetCurrentConnectedBluetoothDevice  -> getBondedDevices count == 0");
            }
        }
        return mConnectedDevice;
    }

    /**
     * True only when an adapter exists, is on and reports an A2DP connection. isPANConnected logs
     * the result but bases no decision on it.
     */
    public static boolean isBluetoothHeadsetConnected() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return mBluetoothAdapter != null  && mBluetoothAdapter.isEnabled() && mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP) == BluetoothProfile.STATE_CONNECTED;
    }

    /**
     * Decides PAN state from the network list: the first network of TYPE_BLUETOOTH decides, and
     * its isConnected is returned. No Bluetooth network, or no ConnectivityManager, gives false.
     * Android 5 and newer read a NetworkInfo per Network; older versions use getAllNetworkInfo.
     */
    boolean isPANConnected()
    {
        if(getConnectivityManager() == null)
        {
            Console.WriteLine("getConnectivityManager == null");
            return false;
        }

        Console.WriteLine("isPANConnected check other method " + isBluetoothHeadsetConnected());

        Console.WriteLine("isPANConnected check ");
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            Network[] networks = getConnectivityManager().getAllNetworks();
            NetworkInfo[] networkInfos = new NetworkInfo[networks.length];
            Console.WriteLine("isPANConnected check length networkinfos " + networkInfos.length);
            for (int i = 0; i < networks.length; i++)
            {
                if(networkInfos[i] != null)
                    Console.WriteLine("isPANConnected check length networkinfos inside loop type = " + networkInfos[i].getType());
                networkInfos[i] = getConnectivityManager().getNetworkInfo(networks[i]);
                // getNetworkInfo can return null for a network that vanished between the two
                // calls; such entries are skipped.
                if(networkInfos[i] == null) continue;

                if(networkInfos[i].getType() == ConnectivityManager.TYPE_BLUETOOTH)
                {
                    Console.WriteLine("isPANConnected check networkInfos[i].isConnected()" + networkInfos[i].isConnected());
                    return networkInfos[i].isConnected();
                }

            }
        }
        else
        {
            NetworkInfo[] networks = getConnectivityManager().getAllNetworkInfo();
            Console.WriteLine("2!isPANConnected check " + networks.length);

            for (int i = 0; i < networks.length; i++)
            {
                if(networks[i] == null)
                    continue;
                if(networks[i].getType() == ConnectivityManager.TYPE_BLUETOOTH)
                    return networks[i].isConnected();
            }
        }


        return false;
    }


    boolean IsChatRunOnce() {return mIsChatRunOnce;}
    /**
     * Marks the chat as run and moves the service to the foreground with the messenger-and-radio
     * notification. That is the same notification getForegroundNotificationId picks once the flag
     * is set.
     */
    void ChatRunned()
    {
        System.out.println("android>>>>ChatRunned ");
        mIsChatRunOnce = true;
        startForeground(NOTIFICATION_ID, NotificationUtilites.getInstance().ShowMessengerAndRadioConnectedNotification());
    }

    /**
     * Replies to REQUEST_CHAT_RUNNED with the flag as the string "true" or "false".
     */
    void ChatRunnedAnswer()
    {
        HashMap<String,String> data = new HashMap<>();
        data.put(Preferences.PARAM_CHAT_IS_EXECUTED_ONCE,Boolean.toString(mIsChatRunOnce));
        Broadcaster.SendBroadcastCommand(getApplicationContext(),Preferences.ANSWER_CHAT_RUNNED,data);
    }

    /**
     * Initializes the notification helper before anything can post and registers the
     * activity-command receiver for the service's lifetime. It also listens for Wi-Fi network
     * state, so a Wi-Fi connection ends the PAN link.
     */
    public void onCreate()
    {
        Log.i(LOG_TAG, "onCreate TMSService");
        super.onCreate();
        NotificationUtilites.InitializeInstance(getApplicationContext());

        RegisterClientMessageReciever();

        if (phoneRebooted)
            startForeground(NOTIFICATION_ID, GetNForegroundNotificationByID(getForegroundNotificationId()));

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                WifiModuleStateChanged(intent);
            }
        };

        // This call goes through the registerReceiver override, so the receiver is registered via
        // Broadcaster.RegisterReceiver.
        registerReceiver(receiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));

        // Lets the first onStartCommand after creation run Restart when no manual disconnect is
        // recorded.
        isCreatedMark = true;
    }
    BroadcastReceiver receiver;
    /**
     * Runs on each Wi-Fi network state broadcast. When Wi-Fi is connected or connecting while PAN
     * is up, reconnecting is cancelled and the drop is marked manual, so OnDisconnectPAN won't
     * start Reconnect. The PAN link is then dropped, and FileTransferService gets
     * ACTION_DISCONNECT_BLUETOOTH_UNITY_CLIENT.
     */
    void WifiModuleStateChanged(Intent intent)
    {
        NetworkInfo anInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        if (anInfo.isConnectedOrConnecting() && isPANConnected())
        {
            CancelReconnect();
            Preferences.Set_IS_MANUAL_DISCONNECT(this.getApplicationContext(), true);
            disconnectFromUnity = true;
            Disconnect();
            Intent intent2 = new Intent(getApplicationContext(), FileTransferService.class);
            intent2.setAction("ACTION_DISCONNECT_BLUETOOTH_UNITY_CLIENT");
            startService(intent2);
        }
    }

    /**
     * Starts two threads. Each binds a UDP socket on one of the two TMS port constants, then
     * blocks in receive in an endless loop with a 16 KB buffer. If binding fails, the exception is
     * printed and that thread ends at once, because socket stays null.
     */
    void CreateListeners()
    {
        Thread dmr = new Thread()
        {
            @Override
            public void run() {
                super.run();
                DatagramSocket socket = null;
                try {
                    socket = new DatagramSocket(Constants.C_PORT_DMR_TMS);
                }
                catch (SocketException e) {
                    e.printStackTrace();
                }

                while(socket != null)
                {
                    byte[] buffer = new byte[16384];
                    DatagramPacket downloadPacket = new DatagramPacket(buffer, buffer.length);
                    Console.WriteLine("Message recieved on " + Constants.C_PORT_DMR_TMS);
                    try {
                        socket.receive(downloadPacket);
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        };

        Thread tms = new Thread()
        {
            @Override
            public void run() {
                super.run();
                DatagramSocket socket = null;
                try {
                    socket = new DatagramSocket(Constants.C_PORT_MOTOTRBO_TMS);
                }
                catch (SocketException e) {
                    e.printStackTrace();
                }

                while(socket != null)
                {
                    byte[] buffer = new byte[16384];
                    DatagramPacket downloadPacket = new DatagramPacket(buffer, buffer.length);
                    Console.WriteLine("Message recieved on " + Constants.C_PORT_MOTOTRBO_TMS);
                    try {
                        socket.receive(downloadPacket);
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        };
        dmr.start();
        tms.start();

        // Records that the listener threads were started.
        isrunlist = true;
    }

    /**
     * Dispatches on the intent action; each branch is a command from the activity, a notification
     * button or another service. After the dispatch, the first call after onCreate may run
     * Restart. START_STICKY asks Android to recreate the service after it is killed, and
     * onStartCommand then receives a null intent.
     */
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Log.i(LOG_TAG, "onStartCommand TMSService " + getApplicationContext() + "; intent = [" + intent + "]");

        if(intent != null && intent.getAction() != null)
        {
            String action = intent.getAction();
            Log.i(LOG_TAG, "onStartCommand TMSService action " + action);
            if(action.equals(NotificationUtilites.NOTIFICATION_FLAG_DISCONNECT_PAN)) {

                // Marks the coming ACL disconnect as requested, so ConnectionReceiver won't read a
                // quick drop as a busy radio. It is cleared after the next ACL_DISCONNECTED.
                isDisconnecting = true;
                // Debounce shared by the notification actions. With taps at 0 ms and 400 ms, the
                // second returns early and moves the time to 400. A third tap at 1100 ms is then
                // also dropped, because the gap is only 700 ms. The first tap after creation
                // passes, because the time is 0.
                if(lastActionClickTime == 0)
                    lastActionClickTime =  System.currentTimeMillis();
                else
                {
                    long curr_time = System.currentTimeMillis();
                    if((curr_time - lastActionClickTime) < 1000)
                    {
                        lastActionClickTime =  curr_time;
                        return START_STICKY;
                    }
                    lastActionClickTime =  curr_time;
                }
                // Recorded before anything else, so a later ACL drop is handled as manual and
                // Reconnect is not started.
                Preferences.Set_IS_MANUAL_DISCONNECT(getApplicationContext(), true);
                Log.d("TestUDP", "Received " + NotificationUtilites.NOTIFICATION_FLAG_DISCONNECT_PAN + " " + currentServerCai + " " + currentServerId);
                // When a server registration is known, this tap only asks FileTransferService to
                // unregister and forgets the id and cai. The PAN disconnect is left to a later
                // DisconnectAfterUnregister start command, which runs the same steps as the else
                // branch. A SignInResultConfig without extras stores 0, which counts as known
                // here.
                if (currentServerCai != -1 && currentServerId != -1)
                {
                    Intent intent2 = new Intent(getApplicationContext(), FileTransferService.class);
                    intent2.setAction("ForceUnregisterFromPush");
                    intent2.putExtra("id", currentServerId);
                    intent2.putExtra("cai", currentServerCai);
                    startService(intent2);
                    currentServerCai= -1;
                    currentServerId = -1;
                }
                else
                {
                    Disconnect();
                    // A manual disconnect ends the service only while the activity is closed. In
                    // that case the queued TMS messages are saved and FileTransferService gets
                    // ManualDisconnect. The manual flag is reset to false so the next start may
                    // reconnect, and the service leaves the foreground and stops.
                    if (workingInBackground == true)
                    {
                        if(tmsClient != null)
                            tmsClient.SaveQueuedMessages(getApplicationContext());
                        Intent intent2 = new Intent(getApplicationContext(), FileTransferService.class);
                        intent2.setAction("ManualDisconnect");
                        startService(intent2);
                        Preferences.Set_IS_MANUAL_DISCONNECT(getApplicationContext(), false);
                        stopForeground(true);
                        stopSelf();
                    }
                }
            }
            else if(action.equals("DisconnectAfterUnregister"))
            {
                // Second half of a registered disconnect: the same PAN disconnect and, with the
                // activity closed, the same shutdown as the unregistered case.
                Disconnect();
                if (workingInBackground == true)
                {
                    if(tmsClient != null)
                        tmsClient.SaveQueuedMessages(getApplicationContext());
                    Intent intent2 = new Intent(getApplicationContext(), FileTransferService.class);
                    intent2.setAction("ManualDisconnect");
                    startService(intent2);
                    Preferences.Set_IS_MANUAL_DISCONNECT(getApplicationContext(), false);
                    stopForeground(true);
                    stopSelf();
                }
            }
            else if(action.equals(NotificationUtilites.NOTIFICATION_FLAG_CONNECT)) {
                // Connect notification action. It finds the stored radio's name among the bonded
                // devices and broadcasts it with the address. It then closes system dialogs and
                // opens the activity with COMMAND_START set to PARAM_NEED_CONNECT, plus the device
                // address and name.
                System.out.println("SERVICE NOTIFICATION_FLAG_CONNECT ");
                if(lastActionClickTime == 0)
                    lastActionClickTime = System.currentTimeMillis();
                else
                {
                    long curr_time = System.currentTimeMillis();
                    if((curr_time - lastActionClickTime) < 1000)
                    {
                        lastActionClickTime =  curr_time;
                        return START_STICKY;
                    }
                    lastActionClickTime =  curr_time;
                }

                // Stays empty when the stored address is not among the bonded devices.
                String deviceName = "";
                Set<BluetoothDevice> devices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
                for(BluetoothDevice device : devices)
                {
                    if(device.getAddress().equals(Preferences.GetDeviceAddress(getApplicationContext())))
                    {
                        deviceName = device.getName();
                        break;
                    }
                }

                HashMap<String,String> data = new HashMap<>();
                data.put(Preferences.PARAM_DEVICE_ADDRESS, Preferences.GetDeviceAddress(getApplicationContext()));
                data.put(Preferences.PARAM_DEVICE_NAME, deviceName);
                Broadcaster.SendBroadcastCommand(getApplicationContext(), NotificationUtilites.NOTIFICATION_FLAG_CONNECT,data);

                // ACTION_CLOSE_SYSTEM_DIALOGS closes the notification shade, so the activity
                // opened next is visible.
                Intent it = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                getApplicationContext().sendBroadcast(it);

                Intent ActivityIntent = new Intent(getApplicationContext(), BluetoothUnityPlayerActivity.class);
                ActivityIntent.setAction(action);
                ActivityIntent.putExtra(Preferences.COMMAND_START, Preferences.PARAM_NEED_CONNECT);
                ActivityIntent.putExtra(Preferences.PARAM_DEVICE_ADDRESS, Preferences.GetDeviceAddress(getApplicationContext()));
                ActivityIntent.putExtra(Preferences.PARAM_DEVICE_NAME, deviceName);
                // FLAG_UPDATE_CURRENT makes an existing pending intent for the same action and
                // request code take these new extras.
                PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(), 0, ActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                try
                {
                    pIntent.send();
                }
                catch (PendingIntent.CanceledException e)
                {
                    e.printStackTrace();
                }
            }
            else if(action.equals(NotificationUtilites.NOTIFICATION_FLAG_CANCEL_SEARCHING)){
                // Cancel-searching action: stops reconnecting, marks connecting as false, tells
                // FileTransferService ManualDisconnect and answers with ANSWER_RADIO_LOST.
                if(lastActionClickTime == 0)
                    lastActionClickTime = System.currentTimeMillis();
                else
                {
                    long curr_time = System.currentTimeMillis();
                    if((curr_time - lastActionClickTime) < 1000)
                    {
                        lastActionClickTime =  curr_time;
                        return START_STICKY;
                    }
                    lastActionClickTime =  curr_time;
                }

                // CancelReconnect also sets the manual flag and shows the not-connected
                // notification.
                CancelReconnect();
                Broadcaster.SendBroadcastCommand(getApplicationContext(), NotificationUtilites.NOTIFICATION_FLAG_CANCEL_SEARCHING);
                Preferences.Set_currently_connecting(getApplicationContext(), false);
                Log.d("TestUDP", "Cancel reconnect");
                Intent intent2 = new Intent(this.getApplicationContext(), FileTransferService.class);
                intent2.setAction("ManualDisconnect");
                startService(intent2);
                HashMap<String, String> data = new HashMap<String, String>();
                Log.i(LOG_TAG, "RADIO_LOST Get_IS_MANUAL_DISCONNECT :" + Preferences.Get_IS_MANUAL_DISCONNECT(getApplicationContext())
                 + "; isPANConnected " + isPANConnected());
                // RADIO_LOST reports the currently-connecting flag that was stored a few lines
                // above.
                data.put("RADIO_LOST", String.valueOf(Preferences.Get_Current_Connecting(getApplicationContext())));
                Broadcaster.SendBroadcastCommand(getApplicationContext(), BluetoothUnityPlayerActivity.ANSWER_RADIO_LOST, data);
            }
            else if(action.equals(NotificationUtilites.NOTIFICATION_FLAG_DESTROY_SELF)){
                // Destroy-self action. It stops the timers, saves queued TMS messages and asks the
                // activity to close when it is open. It then tells FileTransferService
                // ManualDisconnect and stops the service; onDestroy then drops XCMP and TMS.
                if(lastActionClickTime == 0)
                    lastActionClickTime = System.currentTimeMillis();
                else
                {
                    long curr_time = System.currentTimeMillis();
                    if((curr_time - lastActionClickTime) < 1000)
                    {
                        lastActionClickTime =  curr_time;
                        return START_STICKY;
                    }
                    lastActionClickTime =  curr_time;
                }
                StopTimers();
                Broadcaster.SendBroadcastCommand(getApplicationContext(), NotificationUtilites.NOTIFICATION_FLAG_DESTROY_SELF);
                if(tmsClient != null)
                    tmsClient.SaveQueuedMessages(getApplicationContext());
                if(!workingInBackground) {
                    Broadcaster.SendBroadcastCommand(getApplicationContext(), "CloseApp");
                }
                Intent intent2 = new Intent(this.getApplicationContext(), FileTransferService.class);
                intent2.setAction("ManualDisconnect");
                startService(intent2);
                stopForeground(true);
                stopSelf();
            }
            else if(action.equals(NotificationUtilites.NOTIFICATION_FLAG_RECONNECT_SEARCHING)){
                // Reconnect-searching action: stops the timers and opens the activity. The cached
                // device's address and name go as JSON {"params":{"address":…,"name":…}} in
                // PARAM_RECONNECT_SEARCHING_DEVICES.
                if(lastActionClickTime == 0)
                    lastActionClickTime = System.currentTimeMillis();
                else
                {
                    long curr_time = System.currentTimeMillis();
                    if((curr_time - lastActionClickTime) < 1000)
                    {
                        lastActionClickTime =  curr_time;
                        return START_STICKY;
                    }
                    lastActionClickTime =  curr_time;
                }
                StopTimers();

                Intent ActivityIntent = new Intent(getApplicationContext(), BluetoothUnityPlayerActivity.class);
                ActivityIntent.setAction(action);
                // With no known device, getAddress throws inside the try and the exception is
                // swallowed. The extra is then "{}", because "params" was never added.
                BluetoothDevice device = GetCurrentConnectedBluetoothDevice();
                JSONObject json = new JSONObject();
                JSONObject jsonParams = new JSONObject();
                try
                {
                    jsonParams.put("address", device.getAddress());
                    jsonParams.put("name", device.getName());
                    json.put("params", jsonParams);
                }
                catch (Exception e)
                {

                }
                ActivityIntent.putExtra(Preferences.PARAM_RECONNECT_SEARCHING_DEVICES, json.toString());
                PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(), 0, ActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                try {
                    pIntent.send();
                }
                catch (PendingIntent.CanceledException e)
                {
                    e.printStackTrace();
                }
            }
            else if(action.equals(NotificationUtilites.NOTIFICATION_FLAG_CLICK_ON_RECIEVE_NEW_MESSAGE)){
                // New-message notification tap: forwards the RADIO and MESSAGE extras both as a
                // broadcast and to the activity it opens.
                HashMap<String, String> data = new HashMap<String, String>();
                data.put("RADIO", intent.getStringExtra("RADIO"));
                data.put("MESSAGE", intent.getStringExtra("MESSAGE"));
                Broadcaster.SendBroadcastCommand(getApplicationContext(), NotificationUtilites.NOTIFICATION_FLAG_CLICK_ON_RECIEVE_NEW_MESSAGE, data);

                Intent ActivityIntent = new Intent(getApplicationContext(), BluetoothUnityPlayerActivity.class);
                ActivityIntent.setAction(action);
                ActivityIntent.putExtra("RADIO", intent.getStringExtra("RADIO"));
                ActivityIntent.putExtra("MESSAGE", intent.getStringExtra("MESSAGE"));
                PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(), 0, ActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                try {
                    pIntent.send();
                }
                catch (PendingIntent.CanceledException e)
                {
                    e.printStackTrace();
                }
            }
            else if (action.equals("SignInResultConfig"))
            {
                // Remembers the server registration used by the disconnect action. Missing extras
                // give 0, not -1.
                currentServerId = intent.getIntExtra("id", 0);
                currentServerCai = intent.getIntExtra("cai", 0);
            }
            else if (action.equals(BluetoothUnityPlayerActivity.SHOW_NEW_MESSAGE_FILE_TRANSFER)) {
                // Turns a file-transfer event from another component into a
                // TransferFileSimpleMessage, then stores and notifies it through
                // OnTransferFileMessageRecieve. IS_ERROR and IS_IN_PROGRESS arrive as strings.
                // Boolean.valueOf gives true only for "true" (case ignored) and false for null.
                String requestId = intent.getStringExtra("REQUEST_ID");
                String messageText = intent.getStringExtra("MESSAGE_TEXT");
                String receivedDate = intent.getStringExtra("DATE");
                String Chat_Id = intent.getStringExtra("CHAT_ID");
                boolean is_error = Boolean.valueOf(intent.getStringExtra("IS_ERROR"));
                boolean is_in_progress = Boolean.valueOf(intent.getStringExtra("IS_IN_PROGRESS"));
                String notification_text = intent.getStringExtra("NOTIFICATION_TEXT");
                String file_status = intent.getStringExtra("FILE_STATUS");
                String file_path = intent.getStringExtra("FILE_PATH");
                String sender_id = intent.getStringExtra("SENDER_ID");
                Console.WriteLine("TMS SHOW_NEW_MESSAGE_FILE_TRANSFER senderId " + sender_id);
                // Events without text, date, chat id or request id are ignored.
                if(messageText != null && receivedDate != null && Chat_Id != null && requestId != null) {
                    try {
                        TransferFileSimpleMessage message = new TransferFileSimpleMessage();
                        try {
                            // A non-numeric REQUEST_ID is printed, and MessageID keeps its
                            // default.
                            message.MessageID = Integer.valueOf(requestId);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        message.setMessageText(messageText);

                        // Falls back to the current time when DATE doesn't match DATE_TIME_FORMAT.
                        Date date = new Date();
                        try {
                            SimpleDateFormat sdf = new SimpleDateFormat(DATE_TIME_FORMAT);

                            sdf.format(new Date());
                            date = sdf.parse(receivedDate);
                        } catch (Exception e) {
                        }

                        message.Chat_ID = Chat_Id;
                        message.Sender_ID = sender_id;
                        message.setDate(date);
                        // SENDER_ID must parse as an int; a null or non-numeric id throws here,
                        // and the outer catch drops the whole message.
                        // CAINetwork.getAddressByRadioID turns the id into the sender address,
                        // which is wrapped with port 0.
                        message.setSender(CAINetwork.getAddressByRadioID(Integer.valueOf(sender_id)));
                        message.setSenderEndPoint(new InetSocketAddress(CAINetwork.getAddressByRadioID(Integer.valueOf(sender_id)), 0));
                        message.isError = is_error;
                        message.isInProgress = is_in_progress;
                        message.NotificationText = notification_text;
                        message.FileStatus = file_status;
                        message.FilePath = file_path;
                        OnTransferFileMessageRecieve(message);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            else if(action.equals(BluetoothUnityPlayerActivity.ACTION_START_DISCOVERY_BLUETOOTH_UNITY_CLIENT)){
                // OnStartSearch stores the manual flag as false, and this branch stores true
                // afterwards. The broadcast path in ServiceMessageReciever doesn't do this second
                // step.
                OnStartSearch();
                Preferences.Set_IS_MANUAL_DISCONNECT(getApplicationContext(), true);
            }
            else if(action.equals(BluetoothUnityPlayerActivity.ACTION_CLOSE_BLUETOOTH_UNITY_CLIENT))
            {
                // The activity has closed. The service keeps running while connected to the radio
                // or reconnecting. Otherwise it saves the queue, clears the manual flag and stops.
                workingInBackground = true;
                if (!connectedToRadio && !isSearchingForReconnect)
                {
                    if(tmsClient != null)
                        tmsClient.SaveQueuedMessages(getApplicationContext());
                    Preferences.Set_IS_MANUAL_DISCONNECT(getApplicationContext(), false);
                    stopForeground(true);
                    stopSelf();
                }
            }
            else if(action.equals(BluetoothUnityPlayerActivity.ACTION_OPEN_BLUETOOTH_UNITY_CLIENT))
            {
                // The activity has reopened, so connectedToRadio is reported to it as a
                // CurrentStatus broadcast.
                workingInBackground = false;
                Log.d("TestUDP", "Received action open unity client");
                HashMap<String,String> data = new HashMap<String,String>();
                data.put("status", String.valueOf(connectedToRadio));
                Broadcaster.SendBroadcastCommand(getApplicationContext(), "CurrentStatus", data);
            }
            else if(BluetoothUnityPlayerActivity.ACTION_CHAT_RUNED.equals(action))
            {
                ChatRunned();
            }
            else if(Preferences.REQUEST_CHAT_RUNNED.equals(action))
            {
                ChatRunnedAnswer();
            }
            else if (BluetoothUnityPlayerActivity.SET_APP_FOCUS.equals(action))
            {
                // Boolean.parseBoolean doesn't throw. A missing FOCUS gives false, which skips the
                // immediate flush of stored messages.
                String state = intent.getStringExtra("FOCUS");
                boolean bState = false;
                try
                {
                    bState = Boolean.parseBoolean(state);
                    OnUnityApplicationFocusChange(bState);
                }
                catch (Exception e){}
            }
            else if(BluetoothUnityPlayerActivity.CHECK_RECIEVED_MESSAGES.equals(action))
            {
                CheckRecievedMessages();
            }
            else if(BluetoothUnityPlayerActivity.SEND_TMS_MESSAGE.equals(action))
            {
                try {
                    Log.d("SendTMSMessage" ," SendTMSMessage in service");
                    // All fields arrive as strings and are parsed here: DATE as a long, the others
                    // as ints. A missing or non-numeric field throws, is printed, and nothing is
                    // sent.
                    sendTMSMessage(
                            Integer.valueOf(intent.getStringExtra("RADIO_ID")),
                            Integer.valueOf(intent.getStringExtra("CAI")),
                            Integer.valueOf(intent.getStringExtra("FORWARD_PC")),
                            intent.getStringExtra("TMS_MESSAGE"),
                            Long.valueOf(intent.getStringExtra("DATE")),
                            Integer.valueOf(intent.getStringExtra("REQUEST_ID"))
                    );
                }catch (Exception e){e.printStackTrace();}
            }
            else if("SEND_GROUP_TMS_MESSAGE".equals(action))
            {
                try {
                    Log.d("SendTMSMessage" ," SendTMSMessage in service");
                    // Same parsing as SEND_TMS_MESSAGE, but sent with SendGroupTextMessage.
                    sendGroupTMSMessage(
                            Integer.valueOf(intent.getStringExtra("RADIO_ID")),
                            Integer.valueOf(intent.getStringExtra("CAI")),
                            Integer.valueOf(intent.getStringExtra("FORWARD_PC")),
                            intent.getStringExtra("TMS_MESSAGE"),
                            Long.valueOf(intent.getStringExtra("DATE")),
                            Integer.valueOf(intent.getStringExtra("REQUEST_ID"))
                    );
                }catch (Exception e){e.printStackTrace();}
            }
            else if(BluetoothUnityPlayerActivity.REQUEST_RADIO_LOST.equals(action))
            {
                // Answers ANSWER_RADIO_LOST with the stored currently-connecting flag. Reconnect
                // sets that flag; OnConnectPAN, a cancel or a failed reconnect clear it.
                HashMap<String, String> data = new HashMap<String, String>();
                Log.i(LOG_TAG, "RADIO_LOST Get_IS_MANUAL_DISCONNECT :" + Preferences.Get_IS_MANUAL_DISCONNECT(getApplicationContext())
                        + "; isPANConnected " + isPANConnected());
                data.put("RADIO_LOST", String.valueOf(Preferences.Get_Current_Connecting(getApplicationContext())));
                Broadcaster.SendBroadcastCommand(getApplicationContext(), BluetoothUnityPlayerActivity.ANSWER_RADIO_LOST, data);
            }
            else if (action.equals("GetRadioChannel"))
            {
                // Reads the channel display text on a new thread, off the main thread where
                // onStartCommand runs. This happens only with a controller, PAN up and XCMP
                // connected.
                if (controller != null)
                    if (isPANConnected() && _xcmp.IsConnected())
                    {
                        new Thread() {
                            @Override
                            public void run() {
                                controller.GetItemDisplayText();
                            }
                        }.start();
                    }
            }
            else if (action.equals(BootBroadcast.BOOT_FINISH))
            {
                // After a reboot, unless the last disconnect was manual, the service enters the
                // foreground with the not-connected notification. It then registers the ACL
                // receiver and runs Reconnect for the bonded device with the stored address; if
                // none matches, no reconnect starts.
                if (!Preferences.Get_IS_MANUAL_DISCONNECT(getApplicationContext()))
                {
                    phoneRebooted = true;
                    Set<BluetoothDevice> devices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
                    String id = Preferences.GetDeviceAddress(getApplicationContext());
                    startForeground(NOTIFICATION_ID, NotificationUtilites.getInstance().ShowRadioIsNotConnectedNotification());
                    for(BluetoothDevice device : devices)
                    {
                        if(device.getAddress().equals(id))
                        {
                            RegisterConnectionReceiver();
                            Reconnect(device);
                        }
                    }
                }
            }
            else if (action.equals("SendChannelName"))
            {
                SendRadioChannel(intent.getStringExtra("ChannelName"));
            }
            else if(action.equals("ScanDisplay")) {
                // After a zone change the display is read 2000 ms later, otherwise at once.
                // controller has to exist by then.
                final int timespan =  intent.getBooleanExtra("zoneChanged", false) ? 2000 : 0;

                new Thread(){
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(timespan);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        controller.GetItemDisplayText();
                    }
                }.start();
            }
            else if (action.equals("BatteryStatus"))
            {
                // A charge of -1 means the extra is absent, and the Status text is used instead. A
                // charge of 57 is sent as "57%". The value goes out as a SendUnityMessage command
                // tagged RadioBatteryCharge.
                int charge = intent.getIntExtra("Charge",-1);
                String status = "";
                if(charge != -1)
                    status = String.valueOf(charge) + '%';
                else
                    status = intent.getStringExtra("Status");
                Broadcaster.SendBroadcastCommand(getApplicationContext(), "SendUnityMessage", status, "RadioBatteryCharge");
            }
            else if (action.equals(BluetoothUnityPlayerActivity.COMMAND_CHECK_CONNECT_DEVICE))
            {

                // Builds the state report for the activity; device fields are added only when a
                // device is known. When PAN is up, OnConnectPAN runs. If isstoptimer is already
                // set from an earlier connect, it only clears the reconnect state and returns, so
                // a repeated check doesn't reconnect the radio.
                HashMap<String,String> data = new HashMap<String,String>();
                System.out.println("service : BluetoothUnityPlayerActivity.COMMAND_CHECK_CONNECT_DEVICE isPANConnected :" + isPANConnected());
                BluetoothDevice device = GetCurrentConnectedBluetoothDevice();
                if(device != null) {
                    if (isPANConnected())
                        OnConnectPAN(device);
                    System.out.println("service : BluetoothUnityPlayerActivity.COMMAND_CHECK_CONNECT_DEVICE answer->>> " + device.getAddress() + ":" + isPANConnected());
                    data.put("DEVICE_ADDRESS", device.getAddress());
                    data.put("DEVICE_NAME", device.getName());
                    data.put("CONNECTED", String.valueOf(isPANConnected()));
                    data.put("IS_MANUAL_DISCONNECT", Boolean.toString(Preferences.Get_IS_MANUAL_DISCONNECT(getApplicationContext())));
                    data.put(Preferences.PARAM_CHAT_IS_EXECUTED_ONCE,Boolean.toString(mIsChatRunOnce));
                    data.put("IS_MESSAGE_BLOCKED", Boolean.toString(IsMessagesBlocked));
                    data.put("IS_DISPLAY", Boolean.toString(IsDisplay));
                    Console.WriteLine("COMMAND_CHECK_CONNECT_DEVICE service : IS_MESSAGE_BLOCKED "
                            + IsMessagesBlocked + "IsDisplay " + IsDisplay + " time = " + System.currentTimeMillis());
                }
                else
                    System.out.println("service : BluetoothUnityPlayerActivity.COMMAND_CHECK_CONNECT_DEVICE answer->>> device == null ");

                String tms_runing = "";
                System.out.println("service tmsClient " + tmsClient);
                // TMS_RUNING is "true" only for a running client, and only then is RadioIP added.
                if (tmsClient == null)
                    tms_runing = String.valueOf(false);
                else
                {
                    if(tmsClient.IsClientRuning())
                    {
                        tms_runing = String.valueOf(true);
                        data.put("RadioIP", XNLHost);
                    }
                    else
                    {
                        tms_runing = String.valueOf(false);
                    }
                }
                data.put("TMS_RUNING", tms_runing);
                // logoScene is echoed back from the request, false when absent.
                data.put("logoScene",Boolean.toString(intent.getBooleanExtra("logoScene",false)));
                Log.d("CheckServiceState","Sending to activity from service logoScene value = " + String.valueOf(intent.getBooleanExtra("logoScene",false)));
                System.out.println("service : BluetoothUnityPlayerActivity.COMMAND_CHECK_CONNECT_DEVICE TMS_RUNING :" + tms_runing);
                Broadcaster.SendBroadcastCommand(getApplicationContext(), COMMAND_TMSSERVICE_ANSWER_CHECK_CONNECT_DEVICE, data);
                getForegroundNotificationId();
            }
            else if (action.equals(BluetoothUnityPlayerActivity.NEED_DELETE_TEMPORARY_MESSAGES))
            {
                // Stored messages are cleared only while the TMS client runs.
                Log.i(LOG_TAG, "service : NEED_DELETE_TEMPORARY_MESSAGES");
                if(tmsClient != null && tmsClient.IsClientRuning())
                {
                    Preferences.ClearReceivedTextMessages(getApplicationContext());
                    Preferences.ClearReceivedFileMessages(getApplicationContext());
                    Preferences.ClearAllMessages(getApplicationContext());
                }
            }
            else if (BluetoothUnityPlayerActivity.ACTION_RECONNECT_FAILED.equals(action))
            {
                System.out.println("service ACTION_RECONNECT_FAILED");
                ReconnectAttemptsFailed();
            }
            else if (BluetoothUnityPlayerActivity.SET_LOGIN_PARAMS.equals(action))
            {
                try {
                    // Both ports must parse. tmsPort is set before dmrPort, so a bad DMR_PORT
                    // still leaves the new tmsPort in place. The ports take effect only when
                    // ConnectTMS next creates the clients, which happens only while tmsClient is
                    // null.
                    String tms_port = intent.getStringExtra("TMS_PORT");
                    String dmr_port = intent.getStringExtra("DMR_PORT");
                    Log.i("XNLHost ", "XNLHost : " + XNLHost);
                    tmsPort = Integer.parseInt(tms_port);
                    dmrPort = Integer.parseInt(dmr_port);

                } catch (Exception e) {
                    Log.i(LOG_TAG, "service SET_LOGIN_PARAMS ex : " + e.getMessage());
                }
            }
            else if ("SET_XNL_HOST".equals(action))
            {
                // The radio's address for the next XCMP connect.
                XNLHost = intent.getStringExtra("address");
                Log.i(LOG_TAG, "service SET_XNL_HOST : " + XNLHost);
            }
            else if(BluetoothUnityPlayerActivity.STOP_SEARCH_FOR_RECONNECT.equals(action))
            {
                // Only an active reconnect search is cancelled; otherwise the manual flag and the
                // notification stay unchanged.
                Log.i(LOG_TAG, "STOP_SEARCH_FOR_RECONNECT 1 " + isSearchingForReconnect);
                if(isSearchingForReconnect)
                {
                    Log.i(LOG_TAG, "STOP_SEARCH_FOR_RECONNECT 2 ");
                    CancelReconnect();
                }
            }
            else if (REQUEST_XCMP_COMMAND.equals(action))
            {
                // XCMP commands are ignored while not connected to the radio.
                String command = intent.getStringExtra("COMMAND");
                if(connectedToRadio)
                    OnRequestXCMPCommand(command);
            }
            else if (REQUEST_RADIO_CONTACTS.equals(action))
            {
                GetContacts();
            }
            else if (CANCEL_RADIO_CONTACTS.equals(action))
            {
                CancelContacts();
            }
            else if (action.equals(ACTION_SHUTDOWN))
            {
                Console.WriteLine(">> " + action);
            }
            else if(action.equals("ChangeChannel"))
            {
                // Runs on a new thread that uses the intent of this start command.
                new Thread()
                {
                    @Override
                    public void run() {
                        // The controller comes with XCMP's OnConnect, after connectedToRadio is set.
                        if (connectedToRadio && controller != null) {
                            controller.ChangeChannel(intent.getBooleanExtra("increase", false));
                        }
                    }
                }.start();
            }
        }
        // && binds tighter than ||. So Restart runs on the first start after onCreate when no
        // manual disconnect is recorded and either the intent is null (a sticky restart) or its
        // action is something other than BOOT_FINISH. BOOT_FINISH is left to its own Reconnect
        // path.
        if (isCreatedMark && (
                intent == null || intent.getAction() != null && !intent.getAction().equals(BootBroadcast.BOOT_FINISH)) &&
                !Preferences.Get_IS_MANUAL_DISCONNECT(getApplicationContext()))
            Restart();
        // Cleared on every call, so only that first start can trigger Restart.
        isCreatedMark = false;
        return START_STICKY;
    }

    public void onLowMemory()
    {
        Log.i("SERVICE", "onLowMemory() : ");
        super.onLowMemory();
    }

    public void onTrimMemory(int level)
    {
        Log.i("SERVICE", "onTrimMemory() : " + level);
        super.onTrimMemory(level);
    }

    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
        Console.WriteLine("!onTaskRemoved " + rootIntent);
    }

    /**
     * Only cancels; the timer objects stay. A profile-proxy callback still pending from
     * ConnectPAN(device, timer) calls start on that timer afterwards.
     */
    void StopTimers()
    {
        System.out.println("StopTimers ");
        if(mConnectionTimer != null)
            mConnectionTimer.cancel();
        if(mReconnectTimer != null)
            mReconnectTimer.cancel();
    }

    /**
     * Tears down in order: timers, then the command, connection and discovery receivers, then XCMP
     * and the TMS clients.
     */
    public void onDestroy()
    {
        StopTimers();
        UnregisterClientMessageReciever();

        UnregisterConnectionReceiver();
        UnregisterDiscoverReceiver();

        // A service destroyed while connected records a manual disconnect, so the next instance's
        // first onStartCommand doesn't run Restart.
        if(connectedToRadio) Preferences.Set_IS_MANUAL_DISCONNECT(this.getApplicationContext(), true);
        // The radio link and the TMS ports belong to this service; a later instance binds them again.
        DisconnectXCMP(false);
        DisconnectTMS();

        System.out.println("--->TMS onDestroy .... ");
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * Binding is not offered; the service is driven only by start commands and broadcasts.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        Log.i(LOG_TAG, "onBind TMSService");
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        Log.i(LOG_TAG, "onUnbind TMSService");
        return mAllowRebind;
    }

    @Override
    public void onRebind(Intent intent)
    {
        Log.i(LOG_TAG, "onRebind TMSService");
    }

    /**
     * Receives the activity's broadcasts. RegisterClientMessageReciever registers it once per
     * action.
     */
    BroadcastReceiver serviceMessageReciever = new ServiceMessageReciever();

    /**
     * The activity's search, connect, disconnect and reconnect-failed broadcasts, and the system
     * shutdown.
     */
    private class ServiceMessageReciever extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            Log.i(LOG_TAG, "ServiceMessageReciever " + action);
            // A search started by broadcast leaves the manual flag as OnStartSearch stores it,
            // false.
            if(BluetoothUnityPlayerActivity.ACTION_START_DISCOVERY_BLUETOOTH_UNITY_CLIENT.equals(action))
            {
                OnStartSearch();
            }
            else if(BluetoothUnityPlayerActivity.ACTION_CONNECT_BLUETOOTH_UNITY_CLIENT.equals(action))
            {
                // Registered before connecting, so the ACL events of this link reach it.
                RegisterConnectionReceiver();
                Connect(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(intent.getStringExtra("address")));
            }
            else if(BluetoothUnityPlayerActivity.ACTION_DISCONNECT_BLUETOOTH_UNITY_CLIENT.equals(action))
            {
                Disconnect();
            }
            else if(BluetoothUnityPlayerActivity.ACTION_RECONNECT_FAILED.equals(action))
            {
                ReconnectAttemptsFailed();
            }
            else if(ACTION_SHUTDOWN.equals(action))
            {
                // The queue is saved, as on the other stop paths, so unsent messages survive.
                if(tmsClient != null)
                    tmsClient.SaveQueuedMessages(getApplicationContext());
            }
        }
    }


    /**
     * Other apps can't send the receivers here the app's actions; Android's own broadcasts, such
     * as Bluetooth's, still reach them (Broadcaster.RegisterReceiver).
     */
    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter)
    {
        return Broadcaster.RegisterReceiver(getBaseContext(), receiver, filter);
    }

    /**
     * One registration per action, each going through the Broadcaster override.
     */
    void RegisterClientMessageReciever()
    {
        registerReceiver(serviceMessageReciever, new IntentFilter(BluetoothUnityPlayerActivity.ACTION_START_DISCOVERY_BLUETOOTH_UNITY_CLIENT));
        registerReceiver(serviceMessageReciever, new IntentFilter(BluetoothUnityPlayerActivity.ACTION_CONNECT_BLUETOOTH_UNITY_CLIENT));
        registerReceiver(serviceMessageReciever, new IntentFilter(BluetoothUnityPlayerActivity.ACTION_DISCONNECT_BLUETOOTH_UNITY_CLIENT));
        registerReceiver(serviceMessageReciever, new IntentFilter(BluetoothUnityPlayerActivity.ACTION_RECONNECT_FAILED));
        registerReceiver(serviceMessageReciever, new IntentFilter(ACTION_SHUTDOWN));
    }

    /**
     * Exceptions are swallowed, so teardown goes on even when the receiver was not registered.
     */
    void UnregisterClientMessageReciever()
    {
        try {
            unregisterReceiver(serviceMessageReciever);
        }
        catch (Exception ex){}
    }

    /**
     * Devices of the current search, starting with the bonded ones. OnDiscoverDevice adds each new
     * device once.
     */
    ArrayList<BluetoothDevice> mAllBTDevices = new ArrayList<BluetoothDevice>();

    /**
     * Registered only during a search, by OnStartSearch. It is removed when
     * ACTION_DISCOVERY_FINISHED arrives.
     */
    private final BroadcastReceiver DiscoverReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(BluetoothDevice.ACTION_FOUND.equals(action))
            {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                Log.i(LOG_TAG, "Service [Device finded] " + device.getAddress() + ";["
                        + device.getName() + "];" + getDevType(device.getType()));
                // Only classic devices are reported; LE-only and dual-mode devices are logged and
                // dropped.
                if(device.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC)
                    OnDiscoverDevice(device);
            }
            else if(BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action))
            {
                Log.i(LOG_TAG, "Service [Start finding devices]");
            }
            else if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action))
            {
                Log.i(LOG_TAG, "Service [Stop finding devices]");
                OnFinishDiscovery();
            }
        }
    };

    /**
     * Gives the name of a Bluetooth device type for logging; any other value gives
     * DEVICE_TYPE_UNKNOWN.
     */
    String getDevType(int num)
    {
        String result = "DEVICE_TYPE_UNKNOWN";

        switch (num)
        {
            case BluetoothDevice.DEVICE_TYPE_CLASSIC:
                result = "DEVICE_TYPE_CLASSIC";
                break;
            case BluetoothDevice.DEVICE_TYPE_DUAL:
                result = "DEVICE_TYPE_DUAL";
                break;
            case BluetoothDevice.DEVICE_TYPE_LE:
                result = "DEVICE_TYPE_LE";
                break;
        }

        return result;
    }

    /**
     * Each ACTION_FOUND for a classic device is broadcast, repeats too; only the list is kept free
     * of duplicates, since BluetoothDevice equality is by address.
     */
    void OnDiscoverDevice(BluetoothDevice device)
    {
        if(!mAllBTDevices.contains(device))
            mAllBTDevices.add(device);

        Broadcaster.SendBroadcastCommand(getApplicationContext(), ACTION_TMSSERVICE_DISCOVER_DEVICE, DeviceParams(device));
    }

    @Override
    public void OnStartSearch()
    {
        Log.i(LOG_TAG, "Service ->OnStartSearch");
        mAllBTDevices = new ArrayList<BluetoothDevice>();
        mAllBTDevices.addAll(BluetoothAdapter.getDefaultAdapter().getBondedDevices());
        RegisterDiscoverReceiver();
        BluetoothAdapter.getDefaultAdapter().startDiscovery();
        Preferences.Set_IS_MANUAL_DISCONNECT(getApplicationContext(), false);
    }

    /**
     * Removes the discovery receiver and tells listeners the search has ended.
     */
    public void OnFinishDiscovery()
    {
        Log.i(LOG_TAG, "Service ->OnStopSearch");
        UnregisterDiscoverReceiver();
        Broadcaster.SendBroadcastCommand(getApplicationContext(), ACTION_TMSSERVICE_FINISH_DISCOVERY);
    }


    /**
     * Three registrations of the same receiver, one per discovery action.
     */
    void RegisterDiscoverReceiver()
    {
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        IntentFilter filter1 = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        IntentFilter filter2 = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

        registerReceiver(DiscoverReceiver, filter);
        registerReceiver(DiscoverReceiver, filter1);
        registerReceiver(DiscoverReceiver, filter2);
    }
    /**
     * Swallows the error raised when the receiver isn't registered, for example when no search
     * ran.
     */
    void UnregisterDiscoverReceiver()
    {
        try {
            unregisterReceiver(DiscoverReceiver);
        }
        catch (Exception ex)
        {
            ex.getMessage();
        }
    }

    private BluetoothProfile.ServiceListener BTProfileListener = new BluetoothProfile.ServiceListener() {
        public void onServiceDisconnected(int profile) {
        }

        public void onServiceConnected(int profile, BluetoothProfile proxy) {
        }
    };

    /**
     * Set by the disconnect notification action and cleared after each ACL_DISCONNECTED. While
     * set, a drop soon after connecting is not taken as a busy radio.
     */
    boolean isDisconnecting = false;
    /**
     * Profile id (BluetoothProfile.PAN) of the proxy asked for with getProfileProxy and passed to
     * closeProfileProxy.
     */
    int PAN = 5;
    /**
     * Guards OnConnectPAN so a PAN connection is handled once per cycle. ConnectPAN(device) and
     * Reconnect set it false, and OnConnectPAN sets it true. The poll timer's ticks do nothing
     * while it is true.
     */
    boolean isstoptimer = false;

    /**
     * Path for Android versions below 8, fed by CONNECTIVITY_ACTION. When no discovery runs, PAN
     * is up and the broadcast's network is CONNECTED, OnConnectPAN runs for the remembered device.
     */
    void ConnectivityChange(Intent intent)
    {
        Log.d("TestUDP", "ConnectivityChange tms");
        Log.i(LOG_TAG, "ConnectivityChange! " + intent.getAction());

        NetworkInfo anInfo = intent.getExtras().getParcelable(ConnectivityManager.EXTRA_NETWORK_INFO);
        if(!BluetoothAdapter.getDefaultAdapter().isDiscovering() && isPANConnected() &&
                anInfo.getState() == NetworkInfo.State.CONNECTED)
        {
            if (GetCurrentConnectedBluetoothDevice() != null)
                OnConnectPAN(GetCurrentConnectedBluetoothDevice());
        }
    }

    ConnectivityManager mConnectivityManager = null;
    /**
     * Looks the manager up on every call and also keeps it in mConnectivityManager.
     */
    ConnectivityManager getConnectivityManager()
    {
        mConnectivityManager = (ConnectivityManager)this.getApplicationContext().getSystemService(CONNECTIVITY_SERVICE);
        return mConnectivityManager;
    }

    ConnectionReceiver connectionReceiver = new ConnectionReceiver();

    /**
     * Reacts to adapter-state, ACL and connectivity broadcasts. RegisterConnectionReceiver
     * registers it before a connect or a boot reconnect.
     */
    private class ConnectionReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(action != null)
                System.out.println("action >>>>>>" + action);
            if(BluetoothDevice.ACTION_ACL_CONNECTED.equals(action))
            {
                // An ACL connect during discovery is dropped, leaving the remembered device and
                // the busy window unchanged.
                if(BluetoothAdapter.getDefaultAdapter().isDiscovering()) return;
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    for (String key: bundle.keySet())
                    {
                        Object value = bundle.get(key);
                        Log.i("<ACTION_ACL_CONNECTED>", String.format("%s %s (%s)", key,
                                value.toString(), value.getClass().getName()));
                    }
                }
                // The device on the ACL link becomes the remembered radio before any network is
                // up.
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                SetCurrentConnectedBluetoothDevice(device);
                Log.i(LOG_TAG, "Service try connecting to " + device.getAddress());
                // Android 7 to 8.1 watch the default network; Android 9 and newer watch any
                // network that has internet and is not restricted. Both use the one callback from
                // getNetworkCallbackWrapper, whose onAvailable calls OnConnectPAN. Versions below
                // 7 register neither and rely on CONNECTIVITY_ACTION.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
                {
                    Log.i(LOG_TAG, "Service RegisterNetworkCallback");
                    Log.d("TestUDP", "Registering network callback");
                    RegisterNetworkCallback();
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    NetworkRequest networkRequest =
                            new NetworkRequest.Builder()
                                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                                    .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
                                    .build();
                    getConnectivityManager().registerNetworkCallback(networkRequest, getNetworkCallbackWrapper().getNetworkCallback());
                }
                // Starts the 15-second window used by ACL_DISCONNECTED.
                last_ACL_connected_time = System.currentTimeMillis();
                System.out.println("ACTION_ACL_CONNECTED last_ACL_connected_time = " + last_ACL_connected_time);

            }
            else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action))
            {
                // A drop within 15000 ms of the last ACL event, when not requested, counts as a
                // busy radio. For example, a drop 8000 ms after the connect is busy: the attempts
                // are maxed and ReconnectAttemptsFailed runs without any reconnect. A drop 20000
                // ms after the connect goes to OnDisconnectPAN instead.
                float max_milliseconds = 15000;
                boolean busy = (System.currentTimeMillis()  - last_ACL_connected_time) < max_milliseconds;


                Log.d("TestUDP", "< ACTION_ACL_DISCONNECTED >");
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if(busy && !isDisconnecting)
                {
                    System.out.println("ACTION_ACL_DISCONNECTED BY DROP : RADIO IS BUSY");
                    current_attempts = max_attempts;
                    ReconnectAttemptsFailed();
                }
                else {

                    System.out.println("RADIO IS Available");
                    Log.i(LOG_TAG, "Service [Device has disconnected] " + device.getAddress());

                    System.out.println("BLUETOOTH : " + BluetoothAdapter.getDefaultAdapter().isEnabled());
                    // With Bluetooth off, OnDisconnectPAN is skipped and only the not-connected
                    // notification is shown.
                    if(BluetoothAdapter.getDefaultAdapter().isEnabled())
                        OnDisconnectPAN(device);
                    else
                        startForeground(NOTIFICATION_ID, NotificationUtilites.getInstance().ShowRadioIsNotConnectedNotification());
                }

                // The network callback is removed on each ACL drop; the next ACL connect registers
                // it again.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                        && getConnectivityManager() != null)
                {
                    Log.d("TestUDP", "Unregistering network callback 2");
                    UnregisterNetworkCallback();
                }

                // Restarts the 15-second window from the drop.
                last_ACL_connected_time = System.currentTimeMillis();
                isDisconnecting = false;
            }
            else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action))
            {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                Log.i("TestUDP", "Service [Bluetooth Adapter state change]" + BluetoothAdapter.getDefaultAdapter().getState());
                // Bluetooth turned off outside a reconnect search counts as a PAN loss for the
                // remembered device. With no device remembered, OnDisconnectPAN only clears
                // connectedToRadio.
                if(BluetoothAdapter.getDefaultAdapter().getState() == BluetoothAdapter.STATE_OFF) {
                    if (!isSearchingForReconnect) {
                        Log.d("TestUDP", "Changed bluetooth state to disconnected");
                        OnDisconnectPAN(mConnectedDevice);
                    }

                }
            }
            else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action))
            {
                // CONNECTIVITY_ACTION is registered only below Android 8, matching this check.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    Log.i("TestUDP", "Service ConnectivityManager.CONNECTIVITY_ACTION ");
                    ConnectivityChange(intent);
                }
            }
        }
    }

    /**
     * Errors are printed and ignored, for example when the callback isn't registered, so this can
     * be called on every drop.
     */
    @TargetApi(Build.VERSION_CODES.N)
    void UnregisterNetworkCallback()
    {
        try {
            getConnectivityManager().unregisterNetworkCallback(getNetworkCallbackWrapper().getNetworkCallback());
        }
        catch (Exception e){
            System.out.println("UnregisterNetworkCallback Exception> " + e.getMessage());
        }
    }

    /**
     * Registers the shared callback for the default network; registerDefaultNetworkCallback needs
     * API 24.
     */
    @TargetApi(Build.VERSION_CODES.N)
    void RegisterNetworkCallback()
    {
        getConnectivityManager().registerDefaultNetworkCallback(getNetworkCallbackWrapper().getNetworkCallback());
    }

    NetworkCallbackWrapper mNetworkCallbackWrapper = null;

    /**
     * Created once and reused, so unregister gets the same object that was registered.
     */
    NetworkCallbackWrapper getNetworkCallbackWrapper()
    {
        if(mNetworkCallbackWrapper == null)
        {
            mNetworkCallbackWrapper = new NetworkCallbackWrapper();
        }
        return mNetworkCallbackWrapper;
    }

    /**
     * Holds the single NetworkCallback. Register and unregister calls only match when given that
     * same object.
     */
    class NetworkCallbackWrapper
    {

        ConnectivityManager.NetworkCallback mNetworkCallback = null;

        public NetworkCallbackWrapper()
        {
            mNetworkCallback = CreateCallback();
        }

        public ConnectivityManager.NetworkCallback getNetworkCallback()
        {
            if(mNetworkCallback == null)
                mNetworkCallback = CreateCallback();
            return mNetworkCallback;
        }

        ConnectivityManager.NetworkCallback CreateCallback()
        {
            Log.d("TestUDP", "Create callback in tms");
            ConnectivityManager.NetworkCallback resultCallback = null;

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                // Handles a newly available network. It looks for the Bluetooth NetworkInfo of
                // that network. When that network is connected, PAN is up and a device is known,
                // it calls OnConnectPAN and unregisters itself.
                resultCallback = new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(Network network) {
                        Console.WriteLine("NETWORK CALLBACK");
                        NetworkInfo anInfo = null;

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            Network[] networks = getConnectivityManager().getAllNetworks();
                            NetworkInfo[] networkInfos = new NetworkInfo[networks.length];
                            for (int i = 0; i < networks.length; i++)
                            {
                                networkInfos[i] = getConnectivityManager().getNetworkInfo(networks[i]);
                                if(networkInfos[i] == null) continue;

                                if(networkInfos[i].getType() == ConnectivityManager.TYPE_BLUETOOTH && network.equals(networks[i]))
                                {
                                    anInfo = networkInfos[i];
                                    break;
                                }

                            }
                        } else {
                            NetworkInfo[] networks = getConnectivityManager().getAllNetworkInfo();
                            for (int i = 0; i < networks.length; i++) {
                                if (networks[i] == null)
                                    continue;
                                if (networks[i].getType() == ConnectivityManager.TYPE_BLUETOOTH)
                                    anInfo = networks[i];
                            }
                        }
                        Console.WriteLine("NETWORK CALLBACK " + anInfo + ";" + isPANConnected());
                        if(anInfo != null && anInfo.isConnected() && isPANConnected() && GetCurrentConnectedBluetoothDevice() != null)
                        {
                            OnConnectPAN(GetCurrentConnectedBluetoothDevice());
                            if (getConnectivityManager() != null) {
                                Log.d("TestUDP", "Unregistering network callback 3");
                                UnregisterNetworkCallback();
                            }
                        }
                    }
                };


            }
            return resultCallback;
        }
    }

    /**
     * Registers ConnectionReceiver for adapter state, ACL connect and ACL disconnect, and below
     * Android 8 also for CONNECTIVITY_ACTION. Errors are only logged.
     */
    void RegisterConnectionReceiver()
    {
        try
        {
            Log.d("TESTDISCONNECT", "RegisterConnectionReceiver");
            // A registration left from an earlier connect is dropped first, so each event
            // arrives once.
            try { unregisterReceiver(connectionReceiver); } catch (Exception ex) {}
            IntentFilter bluetooth_adapter_change = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            registerReceiver(connectionReceiver, bluetooth_adapter_change);
            IntentFilter connected_filter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
            registerReceiver(connectionReceiver, connected_filter);
            IntentFilter disconnected_filter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            registerReceiver(connectionReceiver, disconnected_filter);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                IntentFilter connectivity_manager_filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
                registerReceiver(connectionReceiver, connectivity_manager_filter);
            }
        }
        catch(Exception e)
        {
            Log.d("TESTDISCONNECT", "RegisterConnectionReceiver error " + e.getMessage());
        }
    }

    /**
     * Removes the connection receiver and, on Android 7 and newer, the network callback. Both
     * steps tolerate the not-registered case.
     */
    void UnregisterConnectionReceiver()
    {
        try {
            unregisterReceiver(connectionReceiver);
        }
        catch (Exception ex)
        {}
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                && getConnectivityManager() != null)
        {
            Log.d("TestUDP", "Unregistering network callback 1");
            UnregisterNetworkCallback();
        }
    }

    /**
     * Reports a bond change, with the bond state as an int string under MyBTDevice.BOND.
     */
    void OnBondStateChange(BluetoothDevice device)
    {
        HashMap<String, String> params = new HashMap<String, String>();

        params.put(MyBTDevice.BOND, Integer.toString(device.getBondState()));

        Broadcaster.SendBroadcastCommand(getApplicationContext(), ACTION_TMSSERVICE_ON_DEVICE_BOND_STATE_CHANGE, params);
    }

    /**
     * Overload used by Reconnect. It gets the PAN profile proxy and asks it, through reflection, to
     * connect, then starts the caller's timer instead of the 15-second poll timer of the
     * single-argument overload.
     */
    void ConnectPAN(BluetoothDevice device, CountDownTimer timer)
    {
        Log.d("TestUDP", "CONNECT PAN 123123123123");
        System.out.println("ConnectPAN....!");
        try {
            BluetoothAdapter.getDefaultAdapter().getProfileProxy(getApplicationContext(),

                    new BluetoothProfile.ServiceListener()
                    {

                        @Override
                        public void onServiceConnected(int profile, BluetoothProfile proxy)
                        {
                            // Exceptions from the reflective connect are only printed; the timer
                            // below starts either way.
                            try
                            {
                                Method m = proxy.getClass().getDeclaredMethod("connect", new Class[]  {BluetoothDevice.class});
                                boolean retval = (boolean)m.invoke(proxy, device);
                                if(retval)
                                {
                                    System.out.println(">>> ConnectPAN ->true");

                                }
                                else{
                                    System.out.println(">>> ConnectPAN ->false");
                                }
                            }
                            catch (Exception ex)
                            {
                                System.out.println(">>> ConnectPAN ->ex " + ex.getMessage());
                            }

                            // The countdown starts only from this callback, after the PAN proxy
                            // has connected and the connect call has been made. If no proxy
                            // comes, the timer is never started.
                            timer.start();
                            BluetoothAdapter a = BluetoothAdapter.getDefaultAdapter();
                            // The proxy is closed right after the connect request, and the timer
                            // then works on its own.
                            a.closeProfileProxy(PAN, proxy);
                        }
                        @Override
                        public void onServiceDisconnected(int profile)
                        {

                        }

                    }, PAN);

        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.i(LOG_TAG, "ConnectPAN finish");
    }

    /**
     * Listener that DisconnectPAN hands to getProfileProxy. When the PAN proxy connects, it
     * reflectively calls disconnect on the device held in mConnectedDevice at that moment.
     */
    BluetoothProfile.ServiceListener onDisconnectProfileListener = new BluetoothProfile.ServiceListener()
    {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy)
        {
            try {
                Method hel = proxy.getClass().getDeclaredMethod("disconnect", new Class[] {BluetoothDevice.class} );
                boolean objForConnect = (boolean)hel.invoke(proxy, mConnectedDevice);
            }
            catch (NoSuchMethodException e) { e.printStackTrace(); }
            catch (InvocationTargetException e) { e.printStackTrace(); }
            catch (IllegalAccessException e) { e.printStackTrace(); }


        }


        @Override
        public void onServiceDisconnected(int i) {

        }

    };

    /**
     * Only requests the PAN proxy; the disconnect itself happens later, in
     * onDisconnectProfileListener.
     */
    void DisconnectPAN(BluetoothDevice device)
    {
        try {
            BluetoothAdapter.getDefaultAdapter().getProfileProxy(getApplicationContext(), onDisconnectProfileListener, PAN);

        } catch (Exception e) {
        }
    }

    /**
     * Connects PAN through the profile proxy, then polls every second for 15 s. A
     * ConnectionFailed broadcast is sent if PAN is still down at the end.
     */
    void ConnectPAN(BluetoothDevice device)
    {
        Log.d("TestUDP", "ConnectPan tms!" + device.getName());
        // Reset so the poll timer and OnConnectPAN can act for this new connect.
        isstoptimer = false;
        try {
            BluetoothAdapter.getDefaultAdapter().getProfileProxy(getApplicationContext(),

                    new BluetoothProfile.ServiceListener()
                    {

                        @Override
                        public void onServiceConnected(int profile, BluetoothProfile proxy) {
                            try {
                                Method hel = proxy.getClass().getDeclaredMethod("connect", new Class[] {BluetoothDevice.class} );
                                boolean retval = (boolean)hel.invoke(proxy, device);
                                if(retval)
                                {
                                    System.out.println(">>> ConnectPAN ->true");
                                }
                                else{
                                    System.out.println(">>> ConnectPAN ->false");
                                }
                            }
                            catch (Exception ex)
                            {
                                System.out.println(">>> ConnectPAN ->ex " + ex.getMessage());
                            }

                            BluetoothAdapter a = BluetoothAdapter.getDefaultAdapter();
                            a.closeProfileProxy(PAN, proxy);

                            // A new timer per connect replaces any earlier mConnectionTimer. It
                            // ticks each second for 15 s, and the first tick that finds PAN up
                            // runs OnConnectPAN. If PAN is up at the 6th tick, OnConnectPAN runs
                            // and onFinish is called directly; it sees PAN up, so no failure is
                            // broadcast, and any later tick returns at the guard.
                            mConnectionTimer = new CountDownTimer(15000,1000)
                            {
                                @Override
                                public void onTick(long millisUntilFinished)
                                {
                                    if(isstoptimer)return;
                                    System.out.println("CountDownTimer onTick [" + isPANConnected() + "]");
                                    if (isPANConnected())
                                    {
                                        OnConnectPAN(device);
                                        isstoptimer = true;
                                        System.out.println("CountDownTimer onTick device connected!");
                                        // onFinish is called directly so its cleanup runs now;
                                        // cancel stops further ticks.
                                        onFinish();
                                        cancel();
                                        mConnectionTimer.cancel();
                                        StopTimers();
                                    }
                                }
                                @Override
                                public void onFinish()
                                {

                                    isstoptimer = true;
                                    mConnectionTimer.cancel();
                                    cancel();
                                    System.out.println("CountDownTimer onFinish");
                                    // Only a timeout with PAN still down reports
                                    // ACTION_TMSSERVICE_ON_DEVICE_CONNECTION_FAILED. A successful
                                    // tick reaches this point with PAN up and skips it.
                                    if(!isPANConnected())
                                    {
                                        System.out.println("CountDownTimer onFinish device not connected!");
                                        Broadcaster.SendBroadcastCommand(getApplicationContext(), ACTION_TMSSERVICE_ON_DEVICE_CONNECTION_FAILED, DeviceParams(device));

                                    }
                                }
                            };
                            mConnectionTimer.start();
                            System.out.println("onServiceConnected mConnectionTimer.start()");
                        }

                        @Override
                        public void onServiceDisconnected(int profile) {

                        }
                    }, PAN);

        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.i(LOG_TAG, "ConnectPAN finish");
    }

    /**
     * Switches the adapter on or off only when it isn't already in that state. Failures, such as a
     * missing permission, are logged.
     */
    public void SetBluetoothState(boolean state)
    {
        Log.d("TestUDP", "SetBluetoothState ... " + state);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        try
        {
            if (state) {
                if (!adapter.isEnabled()) {
                    adapter.enable();
                }
            } else {
                if (adapter.isEnabled()) {
                    adapter.disable();
                }
            }
        }
        catch (Exception e)
        {
            Log.d("TestUDP", "Cant change bluetooth state");
        }
    }

    /**
     * Returns the first non-loopback address of the requested family on any interface, or "" when
     * there is none or the lookup fails. An address counts as IPv4 when it has no colon. IPv6
     * results lose the zone suffix and are upper-cased, so "fe80::1%wlan0" becomes "FE80::1".
     */
    public static String getIPAddress(boolean useIPv4)
    {
        try
        {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress();
                        boolean isIPv4 = sAddr.indexOf(':') < 0;

                        if (useIPv4) {
                            if (isIPv4)
                                return sAddr;
                        } else {
                            if (!isIPv4) {
                                int delim = sAddr.indexOf('%'); // drop ip6 zone suffix
                                return delim < 0 ? sAddr.toUpperCase() : sAddr.substring(0, delim).toUpperCase();
                            }
                        }
                    }
                }
            }
        }
        catch (Exception ex) { }
        return "";
    }

    /**
     * Starts bonding through the createBond method found by reflection, used below Android 4.4,
     * where it isn't public API.
     */
    private void pairDevice(BluetoothDevice device) {
        try
        {
            Log.d("pairDevice()", "Start Pairing...");
            Method m = device.getClass().getMethod("createBond", (Class[]) null);
            m.invoke(device, (Object[]) null);
            Log.d("pairDevice()", "Pairing finished.");
        }
        catch (Exception e)
        {
            Log.e("pairDevice()", e.getMessage());
        }
    }

    private void unpairDevice(BluetoothDevice device)
    {
    }


    /**
     * Starts a connection. It cancels discovery and registers a receiver for bonding and PAN
     * events. It then either bonds first or goes straight to ConnectPAN when already bonded; the
     * bond path reaches ConnectPAN when BOND_BONDED arrives.
     */
    @Override
    public void Connect(final BluetoothDevice device)
    {

        Log.i(LOG_TAG, "Service -> Connect : " + device);

        // Discovery is stopped before bonding and connecting to the device.
        BluetoothAdapter.getDefaultAdapter().cancelDiscovery();

        Context cnt = getApplicationContext();
        BroadcastReceiver receiver = new BroadcastReceiver(){
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                //ACTION_PAIRING_REQUEST added in API level 19
                if(BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action))
                {
                    BluetoothDevice changedDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // BOND_NONE, which also follows a failed or rejected bond, starts bonding
                    // again. BOND_BONDED connects PAN and removes this receiver, so it acts for a
                    // single bond.
                    switch(changedDevice.getBondState())
                    {
                        case BluetoothDevice.BOND_NONE:
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                                changedDevice.createBond();
                            else
                                pairDevice(changedDevice);
                            break;
                        case BluetoothDevice.BOND_BONDED:
                            ConnectPAN(device);
                            context.unregisterReceiver(this);
                            break;
                    }
                    OnBondStateChange(changedDevice);
                }
                else if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action))
                {
                    intent.getIntExtra("android.bluetooth.device.extra.PAIRING_KEY", 0);
                    try
                    {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && isPANConnected()) {
                            Log.d("TestUDP", "Got action pairing request");
                            OnConnectPAN(device);
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                else if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action))
                {
                    Log.d("TestUDP", "Received android.bluetooth.device.action.PAIRING_REQUEST");
                    Disconnect();
                }
                else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action))
                {
                    Log.i("CONNECT BT", "ConnectivityManager.CONNECTIVITY_ACTION !");
                    // The receiver also removes itself at the first CONNECTIVITY_ACTION for a
                    // Bluetooth network, even with no bond event yet.
                    final int type = intent.getExtras().getInt(ConnectivityManager.EXTRA_NETWORK_TYPE);
                    if (type == ConnectivityManager.TYPE_BLUETOOTH) {
                        intent.getExtras().getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY);
                        context.unregisterReceiver(this);
                    }
                }
                else if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(action))
                {
                    Log.i("CONNECT BT", "ACTION_STATE_CHANGED");
                }
                else if ("android.bluetooth.pan.profile.action.CONNECTION_STATE_CHANGED".equals(action))
                {
                    Log.i("CONNECT BT PAN", "android.bluetooth.pan.profile.action.CONNECTION_STATE_CHANGED");
                    Bundle bundle = intent.getExtras();
                    if (bundle != null)
                    {
                        for (String key: bundle.keySet())
                        {
                            Object value = bundle.get(key);
                            Log.d("CONNECT BT PAN", String.format("%s %s (%s)", key,  value.toString(), value.getClass().getName()));
                        }
                    }

                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction("android.bluetooth.pan.profile.action.CONNECTION_STATE_CHANGED");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        // Registered directly on the application context, not through the Broadcaster override.
        cnt.registerReceiver(receiver, filter);


        // A device in BOND_BONDING gets neither call and waits for the bond broadcast.
        if (device.getBondState() == BluetoothDevice.BOND_NONE)
        {
            //The actual method requires Android version >= 4.4. In order to support lower APIs you can check:
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                device.createBond();
            else
                pairDevice(device);
        }
        else if(device.getBondState() == BluetoothDevice.BOND_BONDED)
        {
            ConnectPAN(device);
        }
    }

    /**
     * Manual disconnect. It records the manual flag first, so OnDisconnectPAN won't start
     * Reconnect, stores the address, asks the PAN proxy to disconnect and stops the timers. XCMP
     * is left to OnDisconnectPAN when the ACL drop arrives.
     */
    @Override
    public void Disconnect()
    {
        Log.d("TestUDP", "Manual disconnect");
        Log.i(LOG_TAG, "Service -> MANUAL Disconnect !");
        Preferences.Set_IS_MANUAL_DISCONNECT(getApplicationContext(), true);
        final BluetoothDevice device =  GetCurrentConnectedBluetoothDevice();
        if (device != null)
        {
            Preferences.SetDeviceAddress(getApplicationContext(), device.getAddress());
            // With the activity open, the proxy request runs on a new thread; in the background it
            // runs on the calling thread.
            if (!workingInBackground)
            {
                new Thread() {
                    public void run()
                    {
                        DisconnectPAN(device);
                    }
                }.start();
            }
            else
                DisconnectPAN(device);
        }

        StopTimers();


    }

    /**
     * Handles PAN becoming usable. Reconnect state is cleared on every call; the rest runs once
     * per cycle, guarded by isstoptimer. That rest derives the XNL address from the phone's IPv4
     * address, reports and stores it, and starts ConnectRadio.
     */
    void OnConnectPAN(BluetoothDevice device)
    {
        Log.i(LOG_TAG, "Service ->OnConnectPAN isstoptimer " + isstoptimer);
        if (isSearchingForReconnect)
        {
            Log.d("TestUDP", "RECONNECTED!!!!!!!!11111");
            Intent intent = new Intent(getApplicationContext(), FileTransferService.class);
            intent.setAction("RadioConnected");
            startService(intent);
        }
        Preferences.Set_currently_connecting(this, false);
        isSearchingForReconnect = false;

        // Second and later calls in a cycle stop here. This covers the poll timer, the network
        // callback and CONNECTIVITY_ACTION racing each other.
        if(isstoptimer) return;

        isstoptimer = true;
        StopTimers();

        SetCurrentConnectedBluetoothDevice(device);
        Log.i(LOG_TAG, "Service ->OnConnectPAN");
        if (phoneRebooted)
        {
            Log.d("TestUDP", "Reboot phone start service");
            Intent intent = new Intent(getApplicationContext(), FileTransferService.class);
            intent.setAction("PhoneRebooted");
            startService(intent);
            phoneRebooted = false;
        }
        Log.d("TESTIP", getIPAddress(true));
        // RadioIPHelper.Phone_IP_To_XNL_IP maps the phone's first non-loopback IPv4 address to the
        // radio's address. With no IPv4 address, it receives "".
        XNLHost = RadioIPHelper.Phone_IP_To_XNL_IP(getIPAddress(true));
        HashMap<String, String> data = new HashMap<>();
        data.put("ip", XNLHost);
        Broadcaster.SendBroadcastCommand(getApplicationContext(), ON_PAN_CONNECTED_RADIO_IP, data);
        Preferences.SetRadioIP(getApplicationContext(), XNLHost);

        Log.d("TESTIP", "XNLHOST = " + XNLHost);
        ConnectRadio();

    }

    /**
     * Handles PAN loss: clears connectedToRadio, reports the device and disconnects XCMP. Unless
     * the manual flag is set, it treats the loss as radio loss and runs Reconnect.
     */
    void OnDisconnectPAN(BluetoothDevice device)
    {
        connectedToRadio = false;
        Log.d("TestUDP", "OnDisconnectPAN in TMSService!!!!!!");

        Log.i("OnDisconnectPAN ", " >> " + device);
        // Without a device there is no report; connectedToRadio is still cleared.
        if(device == null) return;
        Broadcaster.SendBroadcastCommand(getApplicationContext(), ACTION_TMSSERVICE_ON_DISCONNECT_DEVICE, DeviceParams(device));

        Log.d("TestUDP", "manual disconnect OnDisconnectPAN ");
        DisconnectRadio(Preferences.Get_IS_MANUAL_DISCONNECT(getApplicationContext()));

        if (!Preferences.Get_IS_MANUAL_DISCONNECT(getApplicationContext()))
        {
            OnRadioLost(device);
        }

    }

    /**
     * Unplanned loss: tells listeners, and tells FileTransferService RadioDisconnected, then
     * starts Reconnect for the same device.
     */
    void OnRadioLost(BluetoothDevice device)
    {
        connectedToRadio = false;
        Log.d("TestUDP", "Radio lost in TMSService!!!!!!");
        Broadcaster.SendBroadcastCommand(getApplicationContext(), ACTION_TMSSERVICE_ON_RADIO_LOST, DeviceParams(device));
        Intent intent = new Intent(getApplicationContext(), FileTransferService.class);
        intent.setAction("RadioDisconnected");
        startService(intent);
        Reconnect(device);
    }

    /**
     * Ends a reconnect search for good. It clears the search and connecting flags, stops the
     * timers and shows the not-connected notification. It then records a manual disconnect, so no
     * automatic Restart or reconnect follows.
     */
    public void ReconnectAttemptsFailed()
    {
        isSearchingForReconnect = false;
        Preferences.Set_currently_connecting(this, false);
        StopTimers();
        startForeground(NOTIFICATION_ID, NotificationUtilites.getInstance().ShowRadioIsNotConnectedNotification());
        Broadcaster.SendBroadcastCommand(getApplicationContext(),  ACTION_TMSSERVICE_ON_RECONNECT_ATTEMPTS_FAILED);
        Preferences.Set_IS_MANUAL_DISCONNECT(getApplicationContext(), true);
        HashMap<String, String> data = new HashMap<String, String>();
        Log.i(LOG_TAG, "ReconnectAttemptsFailed :Get_IS_MANUAL_DISCONNECT " + Preferences.Get_IS_MANUAL_DISCONNECT(getApplicationContext()));
        // Computed after true was stored as the manual flag, and sent negated as RADIO_LOST.
        boolean value = !(Preferences.Get_IS_MANUAL_DISCONNECT(getApplicationContext()));
        data.put("RADIO_LOST", String.valueOf(value));
        Broadcaster.SendBroadcastCommand(getApplicationContext(), BluetoothUnityPlayerActivity.ANSWER_RADIO_LOST, data);
    }

    /**
     * 0 selects the messenger-and-radio notification in GetNForegroundNotificationByID, and 1 the
     * radio-only one. It gives 1 until the chat has run.
     */
    int getForegroundNotificationId()
    {
        if (IsChatRunOnce())
            return 0;
        else
            return 1;
    }

    /**
     * Like ChatRunned, but picks the notification through getForegroundNotificationId, which gives
     * 0 once the flag is set.
     */
    void OnChatRuned()
    {
        mIsChatRunOnce = true;
        startForeground(NOTIFICATION_ID, GetNForegroundNotificationByID(getForegroundNotificationId()));
    }

    /**
     * Any id other than 1 gives the messenger-and-radio notification.
     */
    Notification GetNForegroundNotificationByID(int id)
    {
        switch (id)
        {
            case 1:
                return NotificationUtilites.getInstance().ShowRadioConnectedNotification();
            default:
                return NotificationUtilites.getInstance().ShowMessengerAndRadioConnectedNotification();
        }
    }

    /**
     * True from Reconnect until OnConnectPAN, CancelReconnect or ReconnectAttemptsFailed. While
     * true, a closed activity doesn't stop the service, and Bluetooth turning off isn't counted as
     * PAN loss.
     */
    boolean isSearchingForReconnect = false;

    /**
     * Starts an automatic reconnect: shows the searching notification and resets the counters. It
     * builds a 5-second timer, which ConnectPAN(device, timer) starts once the PAN proxy has asked
     * for a connection. Ticks are counted across runs, and onFinish starts the next run through
     * ConnectPAN(device, this).
     */
    void Reconnect(final BluetoothDevice device)
    {
        Log.d("TestUDP", "reconnect in tms!!1");
        NotificationUtilites.getInstance().ShowSearchingRadioNotification();
        Preferences.Set_currently_connecting(this, true);
        isstoptimer = false;
        isSearchingForReconnect = true;
        tick_counter = 0;
        current_attempts = 0;

        Log.d("TestUDP", "Creating countDownTimer");

        // 5000 ms with 1000 ms ticks gives a few ticks per run; tick_counter is not reset between
        // runs.
        mReconnectTimer = new CountDownTimer(5000, 1000) {

            public void onTick(long millisUntilFinished) {

                Log.i("ReconnectTimer", "ReconnectTimer tick ");

                // With connect_duration_in_min 1 and max_attempts 3, an attempt lasts (1*60)/3 =
                // 20 ticks. After the third attempt, about 60 ticks in all, this run is cancelled,
                // so onFinish doesn't restart it. It then reports failure, or runs
                // ConnectPAN(device) when PAN is up.
                tick_counter++;

                // one attempt lasts an equal share of the whole reconnect duration
                if(tick_counter >= (connect_duration_in_min * 60)/ max_attempts) {
                    tick_counter = 0;
                    current_attempts++;

                    if (current_attempts >= max_attempts) {
                        if(!isPANConnected())
                        {
                            ReconnectAttemptsFailed();
                        }
                        else
                        {
                            Log.d("TestUDP", "Trying connect pan in reconnect");
                            ConnectPAN(device);
                        }
                        cancel();
                        return;
                    }
                }
            }

            // At the end of a run without PAN, another PAN connect is requested and its callback
            // restarts this timer. With PAN up, OnConnectPAN takes over.
            public void onFinish()
            {
                System.out.println("TICK ;" + "onFinish -> isPANConnected " + isPANConnected() + ":: " + current_attempts + " / " + max_attempts);

                if(!isPANConnected())
                {
                    if(current_attempts <= max_attempts)
                    {
                        Log.d("TestUDP", "Connect PAN origin");
                        ConnectPAN(device, this);
                    }
                }
                else
                {
                    cancel();


                    Log.d("TestUDP", "Trying connect pan in reconnect in origin else");
                    OnConnectPAN(device);
                }
            }
        };

        Log.d("TestUDP", "Created countDownTimer");
        // The first run starts only when the PAN proxy callback arrives.
        ConnectPAN(device, mReconnectTimer);
    }

    /**
     * Reconnect limits: max_attempts attempts spread over connect_duration_in_min minutes.
     */
    int current_attempts = 0;
    int max_attempts = 3;
    long tick_counter = 0;
    long connect_duration_in_min = 1;
    /**
     * Set by SET_APP_FOCUS. While it is false, received texts are also stored and notified, not
     * only broadcast.
     */
    boolean isUnityAppFocus = false;
    /**
     * Ports for the TMS and DMR clients, changed by SET_LOGIN_PARAMS; CAINetworkID is passed to
     * both client constructors.
     */
    int tmsPort = Constants.C_PORT_MOTOTRBO_TMS;
    int dmrPort = Constants.C_PORT_DMR_TMS;
    int CAINetworkID = 12;

    /**
     * Stops a reconnect search by hand: clears the search flag, stops the timers, records a manual
     * disconnect and shows the not-connected notification. The currently-connecting flag is left
     * as it was.
     */
    void CancelReconnect()
    {
        isSearchingForReconnect = false;
        StopTimers();
        Preferences.Set_IS_MANUAL_DISCONNECT(getApplicationContext(), true);
        startForeground(NOTIFICATION_ID, NotificationUtilites.getInstance().ShowRadioIsNotConnectedNotification());
    }

    /**
     * Address, name and bond state as strings, under the MyBTDevice keys, for device broadcasts.
     */
    HashMap<String,String> DeviceParams(BluetoothDevice device)
    {
        HashMap<String,String> data = new HashMap<String,String>();
        data.put(MyBTDevice.ADDRESS, device.getAddress());
        data.put(MyBTDevice.NAME, device.getName());

        data.put(MyBTDevice.BOND, Integer.toString(device.getBondState()));
        return data;

    }

    /**
     * Gaining focus flushes stored messages to the app at once.
     */
    void OnUnityApplicationFocusChange(boolean hasFocus)
    {
        isUnityAppFocus = hasFocus;
        if (isUnityAppFocus)
            CheckRecievedMessages();
    }

    /**
     * Sends every stored message in one ON_RECIEVE_NEW_MESSAGE broadcast, then clears the stores;
     * with nothing stored, nothing is sent. The text and file notifications are cleared either
     * way.
     */
    void CheckRecievedMessages()
    {
        ArrayList<TMSSimpleTextMessage> messages = GetAllMessagesFromMainList();
        Console.WriteLine("CheckRecievedMessages:: " + messages.size());
        for(int i = 0; i < messages.size(); i++)
            Console.WriteLine(">> " + messages.get(i).getRequestId() + ";" + messages.get(i).MessageID);
        if(messages.size() > 0) {
            String json = CreateJsonFromMessages(messages);
            HashMap<String, String> data = new HashMap<>();
            data.put("MESSAGES", json);
            Broadcaster.SendBroadcastCommand(getApplicationContext(), ON_RECIEVE_NEW_MESSAGE, data);
            Preferences.ClearReceivedTextMessages(getApplicationContext());
            Preferences.ClearReceivedFileMessages(getApplicationContext());
            Preferences.ClearAllMessages(getApplicationContext());
        }
        NotificationUtilites.getInstance().ClearPush(GET_TEXT_MESSAGE_NOTIFICATION_ID());
        NotificationUtilites.getInstance().ClearPush(GET_FILE_MESSAGE_NOTIFICATION_ID());
    }
    /**
     * Builds {"messages" : [...]} with one object per message: chatId, sender id and address,
     * text, requestId and the date in epoch milliseconds. TransferFileSimpleMessage entries also
     * get file fields. Type checks use the exact class, so other subclasses get chatId "-1" and an
     * empty sender. A message whose JSON fails is left out.
     */
    String CreateJsonFromMessages(ArrayList<TMSSimpleTextMessage> messages)
    {
        Log.i("CreateJsonFromMessages" ,"CreateJsonFromMessages ");
        JSONArray messages_result = new JSONArray();
        for ( int i = 0; i < messages.size(); i++ )
        {
            String sender_id = "-1";
            try {
                try {
                    // A plain text's sender id comes from its sender address through
                    // CAINetwork.getIdByAddress, while a file message uses its Chat_ID. A failure
                    // here leaves "-1", and the message is still built.
                    if (messages.get(i).getClass() == TMSSimpleTextMessage.class) {
                        byte[] bIP = messages.get(i).getSender().getAddress();
                        InetAddress ip = InetAddress.getByAddress(bIP);
                        sender_id = String.valueOf(CAINetwork.getIdByAddress(ip));
                    } else if (messages.get(i).getClass() == TransferFileSimpleMessage.class) {
                        TransferFileSimpleMessage tr_ms = (TransferFileSimpleMessage) messages.get(i);
                        sender_id = tr_ms.Chat_ID;

                        Console.WriteLine("CreateJsonFromMessages>> TransferFileSimpleMessage tr_ms.Chat_ID " + tr_ms.Chat_ID);
                    } else
                        sender_id = "-1";

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                JSONObject message = new JSONObject();
                message.put("chatId", sender_id);
                JSONObject sender = new JSONObject();
                if(messages.get(i).getClass() == TMSSimpleTextMessage.class) {
                    sender.put("id", sender_id);
                    sender.put("address", messages.get(i).getSender().getHostAddress());
                }
                else if (messages.get(i).getClass() == TransferFileSimpleMessage.class) {
                    TransferFileSimpleMessage tr_ms = (TransferFileSimpleMessage) messages.get(i);
                    Console.WriteLine("CreateJsonFromMessages>> " + tr_ms.Sender_ID);
                    // File messages with Sender_ID "-1" get sender id "-1" and address 0.0.0.0.
                    if (!tr_ms.Sender_ID.equals("-1")) {
                        sender.put("id", sender_id);
                        sender.put("address", messages.get(i).getSender().getHostAddress());
                    }
                    else {
                        sender.put("id", "-1");
                        sender.put("address", "0.0.0.0");
                    }
                }
                message.put("sender", sender);
                message.put("text", messages.get(i).getMessageText());
                message.put("requestId", String.valueOf(messages.get(i).MessageID));
                message.put("date", String.valueOf(messages.get(i).getDate().getTime()));
                if(messages.get(i).getClass() == TransferFileSimpleMessage.class)
                {
                    TransferFileSimpleMessage tr_ms = (TransferFileSimpleMessage) messages.get(i);
                    message.put("isTransferFile", tr_ms.getIsTransferFile());
                    message.put("isInProcess", tr_ms.isInProgress);
                    message.put("isError", tr_ms.isError);
                    message.put("FilePath", tr_ms.FilePath);
                    message.put("fileStatus", tr_ms.FileStatus);
                }
                messages_result.put(message);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        String result = "{\"messages\" : ";
        result += messages_result.toString();
        result += '}';
        Console.WriteLine("CreateJsonFromMessages>> " + result);
        return result;
    }

    /**
     * Starts the radio session. It resets the XCMP retry counters, begins the XCMP connect on its
     * own thread, and creates or wakes the TMS clients. connectedToRadio is marked before XCMP has
     * actually connected. FileTransferService gets RadioConnected.
     */
    void ConnectRadio()
    {
        xcmp_xnlConnection_attempts_current = 0;
        currentTick = 0;
        ConnectXCMP();
        ConnectTMS();
        connectedToRadio = true;
        // The TMS sender waits while not connected, so texts queued before this go out now.
        tmsClient.NotifyWaitor();
        Log.d("RADIOCONNECT", "CONNECTED TO RADIO");
        Intent intent = new Intent(getApplicationContext(), FileTransferService.class);
        intent.setAction("RadioConnected");
        startService(intent);
    }

    /**
     * True when a service of the given class is among the running services that ActivityManager
     * reports.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stops the XCMP retry timer and disconnects XCMP; the TMS clients stay up, since only
     * onDestroy stops them. A manual disconnect with the activity open also tells
     * FileTransferService RadioDisconnected and shows the not-connected notification.
     */
    void DisconnectRadio(boolean manual)
    {
        Timer t = xcmp_xnlConnectionTimer;
        if(t != null)
        {
            t.cancel();
            currentTick = 0;
            xcmp_xnlConnection_attempts_current = 0;
        }
        DisconnectXCMP(manual);
        Log.d("TestUDP", "manual disconnect DISCONNECT RADIO WITH MANUAL = " + manual);
        if(manual && !workingInBackground)
        {
            Intent intent = new Intent(getApplicationContext(), FileTransferService.class);
            intent.setAction("RadioDisconnected");
            startService(intent);
            NotificationUtilites.instance.ShowRadioIsNotConnectedNotification();
        }
    }

    /**
     * AddMessageToMainList and GetAllMessagesFromMainList wrap the Preferences message list that
     * CheckRecievedMessages flushes and clears.
     */
    void AddMessageToMainList(TMSSimpleTextMessage m)
    {
        Preferences.AddMessage(getApplicationContext(), m);
    }
    ArrayList<TMSSimpleTextMessage> GetAllMessagesFromMainList()
    {
        return Preferences.GetAllMessages(getApplicationContext());
    }

    /**
     * Reports a delivered text with its date, request id and the recipient's radio id, then plays
     * the delivery sound.
     */
    void OnDeliveredMessage(TMSSimpleTextMessage m)
    {
        Console.WriteLine("service : OnDeliveredMessage " + m.getDate() + "; " + getIdByAddress(m.getRecipient()));
        HashMap<String, String> data = new HashMap<>();
        data.put("DATE", String.valueOf(m.getDate().getTime()));
        data.put("REQUEST_ID", String.valueOf(m.MessageID));
        data.put("RADIO_ID", String.valueOf(getIdByAddress(m.getRecipient())));

        Broadcaster.SendBroadcastCommand(getApplicationContext(), ON_DELIVER_MESSAGE, data);
        soundPlayer = MediaPlayer.create(getApplicationContext(), getSoundMessage("moto_message_delivery"));
        soundPlayer.start();
    }

    public int getIdByAddress(InetAddress inetAddr)
    {
        int result = 0;
        byte[] ipBytes = inetAddr.getAddress();
        for ( int i=1; i<4; i++)
        {
            result = ( result << 8 );
            result = ( result | ( ipBytes[i] & 0xff ) );
        }
        return result;
    }

    /**
     * When the app lacks focus, a received text is stored and notified. In every case it is also
     * broadcast at once and announced with the incoming-message sound.
     */
    void OnTMSSimpleTextMessageRecive(TMSSimpleTextMessage message)
    {
        if(!isUnityAppFocus)
        {
            Preferences.AddTextMessage(getApplicationContext(), message);
            NotificationUtilites.getInstance().ShowNewMessageNotification(Preferences.GetRecievedMessages(getApplicationContext()));
            AddMessageToMainList(message);

        }
        ArrayList<TMSSimpleTextMessage> messages = new ArrayList<>();
        messages.add(message);
        String json = CreateJsonFromMessages(messages);
        HashMap<String, String> data = new HashMap<>();
        data.put("MESSAGES", json);
        Broadcaster.SendBroadcastCommand(getApplicationContext(), ON_RECIEVE_NEW_MESSAGE, data);
        soundPlayer = MediaPlayer.create(getApplicationContext(), getSoundMessage("moto_incoming_message"));
        soundPlayer.start();
    }

    /**
     * File messages are stored and notified whatever the focus, and they also join the main list.
     */
    void OnTransferFileMessageRecieve(TransferFileSimpleMessage m)
    {
        Console.WriteLine("OnTransferFileMessageRecieve");

        Preferences.AddFileMessage(getApplicationContext(), m);
        NotificationUtilites.getInstance().ShowFileTransferMessageNotification(Preferences.GetRecievedFileMessages(getApplicationContext()));
        soundPlayer = MediaPlayer.create(getApplicationContext(), getSoundMessage("moto_incoming_message"));
        soundPlayer.start();
        AddMessageToMainList(m);
    }

    /**
     * Raw resource id by name, 0 when no such resource exists.
     */
    int getSoundMessage(String name)
    {
        return getApplicationContext().getResources().getIdentifier(name, "raw", getApplicationContext().getPackageName());
    }

    /**
     * Created together by ConnectTMS and stopped together by DisconnectTMS.
     */
    TMSClient tmsClient;
    TMSDmrClient dmrClient;

    /**
     * The first call creates and starts the TMS and DMR clients and hooks their events. Later
     * calls, while tmsClient exists, only wake the TMS sender.
     */
    void ConnectTMS()
    {
        Log.d("ConstructMessage", "Connect TMS tmcClient == null? " + String.valueOf(tmsClient == null));
        if(tmsClient == null) {
            Log.d("ConstructMessage", "Connect TMS");
            tmsClient = new TMSClient(CAINetworkID, tmsPort);
            try {
                // The client is started before its handlers are set. An IOException still leaves
                // tmsClient set, so later calls take the else branch, and the DMR client is still
                // created.
                tmsClient.start();
                tmsClient.SetOnDeliveredSendedMessage(new OnDeliverMessageEvent() {
                    @Override
                    public void deliver(com.Tms.Messages.TMSSimpleTextMessage m) {
                        // With the activity closed, delivery confirmations are stored instead of
                        // reported.
                        if(workingInBackground)
                            AddMessageToMainList(m);
                        else
                            OnDeliveredMessage(m);
                    }
                });
                tmsClient.SetOnTMSMessageTimeoutEvent(new OnTMSMessageTimeout() {
                    @Override
                    public void timeout(final TMSSimpleTextMessage m) {

                        // A timeout is stored while in the background. Otherwise the app gets a
                        // ReceivedNotifyMessage JSON with requestId, fileStatus "Request timeout",
                        // isError true, the date, and the recipient as sender.
                        if(workingInBackground)
                            AddMessageToMainList(m);
                        else
                        {
                            try {
                                JSONObject result_message = new JSONObject();
                                result_message.put("requestId", m.MessageID);
                                result_message.put("fileStatus", "Request timeout");
                                result_message.put("isError", true);
                                result_message.put("date", String.valueOf(m.getDate().getTime()));
                                JSONObject sender = new JSONObject();
                                sender.put("id", getIdByAddress(m.getRecipient()));
                                sender.put("name", "");
                                sender.put("address", m.getRecipient().getHostAddress());
                                result_message.put("sender", sender);
                                Broadcaster.SendBroadcastCommand(getApplicationContext(), "SendUnityMessage", result_message.toString(), "ReceivedNotifyMessage");
                            } catch (JSONException e) {
                                Log.d("Errors", "Error in timeout " + e.getMessage());
                            }
                        }
                    }
                });
                tmsClient.SetOnRecieveMessageEvent(new OnTMSSimpleMessageRecieveEvent() {
                    @Override
                    public void Recieve(TMSSimpleTextMessage m) {
                        OnTMSSimpleTextMessageRecive(m);
                    }
                }
                );
            } catch (IOException e) {
                Log.i("ConnectTMS" , "ConnectTMS error " + e.getMessage());
                e.printStackTrace();
            }
            // Saved messages are resolved on a separate single-thread executor, off the caller's
            // thread.
            Executors.newSingleThreadExecutor().submit(new Runnable() {
                @Override
                public void run() {
                    tmsClient.ResolveSavedMessages(getApplicationContext());
                }
            });

            dmrClient = new TMSDmrClient(CAINetworkID, dmrPort);
            Console.WriteLine("ConnectDMRTMS >>> ");
            dmrClient.SetOnMessageRecieveEvent(new OnTMSSimpleMessageRecieveEvent() {
                @Override
                public void Recieve(TMSSimpleTextMessage m) {
                    OnTMSSimpleTextMessageRecive(m);
                }
            }
            );
            try {
                dmrClient.start();
            } catch (IOException e) {
                Log.i("ConnectDMRTMS", "ConnectDMRTMS error " + e.getMessage());
                e.printStackTrace();
            }

        }
        else
        {
            // The client already exists, so its waiting sender is woken.
            tmsClient.NotifyWaitor();
        }
    }
    /**
     * Stops and drops both clients, so a later ConnectTMS creates them anew with the current
     * ports. An IOException from the TMS client skips the DMR cleanup.
     */
    void DisconnectTMS()
    {
        try {
            Log.i(LOG_TAG, "DisconnectTMS! ");
            if (tmsClient != null) {
                tmsClient.stop();
                tmsClient = null;
            }
            if (dmrClient != null) {
                dmrClient.stop();
                dmrClient = null;
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Hands the text to the TMS client; before ConnectTMS has run, it is only logged and dropped.
     */
    void sendTMSMessage(int RadioId, final int Cai, int PC, String message, long date, int requestId)
    {
        Console.WriteLine("tmsClient.SendTextMessage !cai " + Cai);
        if (tmsClient != null)
        tmsClient.SendTextMessage(RadioId, Cai, PC, message, date, requestId);
        else
            Log.d("SendMessage", "tmsClient is null");
    }

    void sendGroupTMSMessage(int RadioId, final int Cai, int PC, String message, long date, int requestId)
    {
        Console.WriteLine("tmsClient.SendTextMessage !cai " + Cai);
        if (tmsClient != null)
            tmsClient.SendGroupTextMessage(RadioId, Cai, PC, message, date, requestId);
        else
            Log.d("SendMessage", "tmsClient is null");
    }
    /**
     * Fires xcmpConnectTimerTick each second while XCMP connects; xcmp_xnlConnection_attempts
     * bounds the connect attempts.
     */
    Timer xcmp_xnlConnectionTimer;

    int xcmp_xnlConnection_attempts = 3;
    int xcmp_xnlConnection_attempts_current = 0;

    /**
     * currentTick counts the ticks of the current attempt; going past maxTicks without a
     * connection ends that attempt.
     */
    int currentTick = 0;
    int maxTicks = 2;
    /**
     * delta and auth_key are passed unchanged to Xcmp.Connect.
     */
    String delta = "2";
    String auth_key = "0 0 1 c 1";
    /**
     * Radio address for XCMP. It is "" until OnConnectPAN or SET_XNL_HOST sets it, and ConnectXCMP
     * derives it from the phone IP when still empty.
     */
    String XNLHost = "";
    int DEFAULT_XNL_PORT = Constants.C_PORT_MOTOTRBO_XNL;

    /**
     * Runs each second from the connect timer; once connected, it stops the timer. Otherwise every
     * third tick (currentTick above maxTicks 2) ends an attempt: XCMP is disconnected and
     * reconnects while fewer than 3 attempts are used. Ticks at 0, 1 and 2 s end attempt 1 and at
     * 3, 4 and 5 s attempt 2. Ticks at 6, 7 and 8 s end the third attempt, which stops the timer
     * and calls OnCantConnectXCMP.
     */
    void xcmpConnectTimerTick()
    {
        Log.i(LOG_TAG, "xcmpConnectTimerTick");
        currentTick++;
        if(GetXcmpState())
        {
            Log.i(LOG_TAG, "xcmpConnectTimerTick connected");
            xcmp_xnlConnectionTimer.cancel();
            xcmp_xnlConnection_attempts_current = 0;
            currentTick = 0;
        }
        else if(currentTick > maxTicks)
        {
            Log.i(LOG_TAG, "xcmpConnectTimerTick currentTick>maxTicks; "
                    + currentTick+ "/" + maxTicks + ";"
                    + xcmp_xnlConnection_attempts_current+ "/" + xcmp_xnlConnection_attempts);
            currentTick = 0;
            xcmp_xnlConnection_attempts_current++;
            _xcmp.Disconnect(false);

            if(xcmp_xnlConnection_attempts_current < xcmp_xnlConnection_attempts)
            {
                Log.i(LOG_TAG, "try connect "+ xcmp_xnlConnection_attempts_current+ "/" + xcmp_xnlConnection_attempts);
                _xcmp.Connect(XNLHost, auth_key, delta);
            }
            else
            {
                xcmp_xnlConnectionTimer.cancel();

                xcmp_xnlConnection_attempts_current = 0;
                currentTick = 0;
                OnCantConnectXCMP();
            }
        }
    }

    /**
     * XCMP_STATUS is answered at once. XCMP_RADIO_ID and XCMP_VerInfo send a request on a new
     * thread, and the radio-id reply comes back through newMessageReciever. Other commands are
     * ignored.
     */
    void OnRequestXCMPCommand(String requestCommand)
    {
        Log.i(LOG_TAG, "OnRequestXCMPCommand " + requestCommand);
        if (requestCommand.equals(XCMP_STATUS))
        {
            HashMap<String,String> data = new HashMap<String,String>();
            data.put("COMMAND", requestCommand);
            data.put("RESULT", String.valueOf(GetXcmpState()));
            Broadcaster.SendBroadcastCommand(getApplicationContext(), ANSWER_XCMP_COMMAND, data);
        }
        else  if(requestCommand.equals(XCMP_RADIO_ID))
        {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        _xcmp.GetDeviceDiscovery().SendXcmpRadioStatusRequest(StatusCondition.ReadRadioID, null, new MessageSendStatusDelegate() {
                            @Override
                            public void run(XnlMessage m, SendStatus s) {
                                Console.WriteLine("XCMP ReadRadioID sended : " + s);
                            }
                        });
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
            }).start();
        }
        else if(requestCommand.equals(XCMP_VerInfo))
        {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        _xcmp.GetDeviceDiscovery().SendVerInfoRequest(VerInfoDeviceType.PowerLevel, null, new MessageSendStatusDelegate() {
                            @Override
                            public void run(XnlMessage m, SendStatus s) {
                                Console.WriteLine("XCMP SendVerInfoRequest sended : " + s);
                            }
                        });
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
            }).start();
        }
    }

    /**
     * False before the first ConnectXCMP.
     */
    boolean GetXcmpState()
    {
        if(_xcmp == null) return false;
        return _xcmp.IsConnected();
    }

    /**
     * Tells listeners XCMP went up or down, as STATE "true" or "false".
     */
    void OnXCMPStatusChange(boolean state)
    {
        HashMap<String,String> data = new HashMap<>();
        data.put("STATE", String.valueOf(state));
        Broadcaster.SendBroadcastCommand(getApplicationContext(), XCMP_STATUS_CHANGE, data);
    }

    /**
     * Reads the 24-hour setting through UnityPlayer.currentActivity; false if that fails.
     */
    boolean Is24ClockFormat()
    {
        boolean result = false;
        DateFormat dateFormat = new DateFormat();
        try {
            result = dateFormat.is24HourFormat(UnityPlayer.currentActivity.getApplicationContext());
        }catch (Exception e){}
        return result;
    }

    /**
     * Sends the channel name as a SendUnityMessage command tagged ChannelChanged.
     */
    public void SendRadioChannel(String name)
    {
        Broadcaster.SendBroadcastCommand(getApplicationContext(), "SendUnityMessage", name, "ChannelChanged");
    }

    Xcmp _xcmp = null;
    /**
     * Only XcmpRadioStatusReply messages are handled; their radio id goes to the activity.
     */
    XcmpMessageReceived newMessageReciever = new XcmpMessageReceived()
    {
        @Override
        public void run(XcmpMessage message, Object ctx)
        {
            if (message instanceof XcmpRadioStatusReply)
            {
                SendRadioIdToUnityActivity(((XcmpRadioStatusReply)message).getRadioID());
            }
        }
    };

    boolean IsUnityRunned = false;

    /**
     * Thread that runs the XCMP connect; ConnectXCMP starts a new one on each call.
     */
    Thread xcmpConnectThread = null;

    /**
     * Creates a fresh Xcmp and wires its connect, error, message, system-map and disconnect
     * handlers. Then, on a new thread, it starts the one-second retry timer and calls Connect.
     */
    void ConnectXCMP()
    {
        final String host = XNLHost;
        int port = DEFAULT_XNL_PORT;
        // The key is captured now; XNLHost is read again inside the thread.
        final String key = auth_key;
        _xcmp = new Xcmp();
        _xcmp.SetXcmpContext(getApplicationContext());
        _xcmp.OnConnect = new XcmpConnectionDelegate()
        {
            @Override
            public void run(boolean is_display) {
                // On connect it stops the retry timer, clears the manual flag, and reports the
                // device and XCMP state. It then creates the channel controller, asks the radio
                // whether messages are blocked, switches to the messenger-and-radio notification
                // and starts battery reporting.
                xcmp_xnlConnectionTimer.cancel();

                Console.WriteLine("_xcmp.OnConnect " + XNLHost );


                OnXCMPStatusChange(true);

                IsDisplay = is_display;
                Console.WriteLine("PLS HERE COMES MESSAGE!!!! IsDisplay value = " + IsDisplay);

                Preferences.Set_IS_MANUAL_DISCONNECT(getApplicationContext(), false);

                Broadcaster.SendBroadcastCommand(getApplicationContext(), ACTION_TMSSERVICE_ON_CONNECT_DEVICE, DeviceParams(mConnectedDevice));
                HashMap<String,String> data = new HashMap<>();
                data.put("COMMAND", XCMP_STATUS);
                data.put("RESULT", String.valueOf(GetXcmpState()));
                Broadcaster.SendBroadcastCommand(getApplicationContext(), ANSWER_XCMP_COMMAND, data);

                data = new HashMap<String, String>();
                data.put("COMMAND", "isDisplay");
                data.put("RESULT", String.valueOf(IsDisplay));
                Broadcaster.SendBroadcastCommand(getApplicationContext(), ANSWER_XCMP_COMMAND, data);

                controller = new ChanellZoneController(_xcmp, getApplicationContext());
                controller.GetItemDisplayText();

                RequestMessagesMode();

                startForeground(NOTIFICATION_ID, NotificationUtilites.instance.ShowMessengerAndRadioConnectedNotification());

                _xcmp.StartBatteryStatusThread();

                // One battery request goes out at once, without waiting for the status thread.
                _xcmp.Send(_xcmp.batteryStatusRequest, null, null);
            }
        };
        _xcmp.OnError = new XcmpErrorDelegate()
        {
            @Override
            public void run(XcmpError a)
            {

                Console.WriteLine("_xcmp.OnError " + a );
            }
        };
        _xcmp.OnMessageReceived.Add(newMessageReciever);
        _xcmp.OnSysMapBroadcast = new XcmpSysMapBroadcastDelegate()
        {
            @Override
            public void run(SysmapDevice[] devices) {
                Console.WriteLine("_xcmp.OnSysMapBroadcast " );
            }
        };
        // A dropped XCMP link is reported, and any contacts load is cancelled; PAN and TMS are
        // left to their own handlers.
        _xcmp.OnDisconnect = new XcmpDisconnectionDelegate()
        {
            @Override
            public void run() {

                Console.WriteLine("_xcmp.OnDisconnect " );
                OnXCMPStatusChange(false);
                CancelContacts();

            }
        };
        Console.WriteLine("_xcmp.Connect " + XNLHost );

        // The timer is scheduled before Connect, and its first tick runs at once.
        xcmpConnectThread = new Thread(new Runnable() {
            @Override
            public void run() {
                currentTick = 0;
                xcmp_xnlConnection_attempts_current = 0;
                xcmp_xnlConnectionTimer = new Timer();
                xcmp_xnlConnectionTimer.schedule(new TimerTask()
                {
                    @Override
                    public void run()
                    {
                        xcmpConnectTimerTick();
                    }
                }, 0l, 1000l);
                // Derives the host from the phone IP when none has been set yet.
                if (XNLHost.equals("")) {
                    XNLHost = RadioIPHelper.Phone_IP_To_XNL_IP(getIPAddress(true));
                }
                _xcmp.Connect(XNLHost, key, delta);
            }
        });
        xcmpConnectThread.start();
    }

    /**
     * Disconnects XCMP and stops its retry timer; before the first ConnectXCMP nothing happens.
     */
    void DisconnectXCMP(boolean manual)
    {
        Console.WriteLine("PLS HERE COMES MESSAGE!!!! RadioContants : DisconnectXCMP manual!!!!!11111");
        if(_xcmp != null) {
            _xcmp.Disconnect(manual);
            Timer t = xcmp_xnlConnectionTimer;
            if (t != null)
            {
                t.cancel();
                xcmp_xnlConnection_attempts_current = 0;
                currentTick = 0;
            }
        }
    }

    /**
     * Sends the radio id as an ANSWER_XCMP_COMMAND for XCMP_RADIO_ID, only while XCMP is
     * connected.
     */
    void SendRadioIdToUnityActivity(int radioId)
    {
        if(_xcmp.IsConnected())
        {
            HashMap<String,String> data = new HashMap<String,String>();
            data.put("COMMAND", XCMP_RADIO_ID);
            data.put("RESULT", String.valueOf(radioId));
            Broadcaster.SendBroadcastCommand(getApplicationContext(), ANSWER_XCMP_COMMAND, data);
            Broadcaster.SendBroadcastCommand(getApplicationContext(), ANSWER_XCMP_COMMAND, data);
        }
    }

    /**
     * The current contacts load, set by RunContacts and cleared by CancelContacts.
     */
    RadioContacts radioContacts = null;

    /**
     * Loads the radio contacts over the current _xcmp. It reports size and progress broadcasts, an
     * error code, or the finished list as {"contacts":[...]}.
     */
    void RunContacts(){
        radioContacts = new RadioContacts(_xcmp);
        radioContacts.progressCallback = new IContactsProgress() {
            public void OnContactsSizeReceived(final int size) {
                Broadcaster.SendBroadcastCommand(getApplicationContext(), "OnContactsSizeReceived", new HashMap<String, String>(){{put("size", String.valueOf(size));}});
            }
            public void OnContactsReadSizeChanged(final int size) {
                Broadcaster.SendBroadcastCommand(getApplicationContext(), "OnContactsReadSizeChanged", new HashMap<String, String>(){{put("size", String.valueOf(size));}});
            }
        };
        radioContacts.OnErrorLoadContacts = new IOnErrorLoadContacts() {
            @Override
            public void Invoke(int status) {
                Console.WriteLine("Invoke OnErrorLoadContacts!");
                HashMap<String,String> data = new HashMap<String,String>();
                data.put("ERROR_CODE", String.valueOf(status));
                Broadcaster.SendBroadcastCommand(getApplicationContext(), ANSWER_RADIO_CONTACTS_ERROR,data);
            }
        };
        radioContacts.OnLoadContactsFinish = new IOnLoadContacts() {
            @Override
            public void OnLoad(RadioContacts contacts) {
                HashMap<String,String> data = new HashMap<String,String>();
                JSONArray jsonArray = new JSONArray();
                for (RadioContacts.ContactItem item : contacts.contactsToSend) {
                    // Entries with CallId 0 or -1 are left out of the list.
                    if(item.CallId != 0 && item.CallId != -1) {
                        try {
                            JSONObject jsonItem = new JSONObject();
                            jsonItem.put("EntryID", item.EntryID);
                            jsonItem.put("Name", item.Name);
                            jsonItem.put("CallId", item.CallId);
                            jsonItem.put("ViewNumberEntryID", item.ViewNumberEntryID);
                            jsonItem.put("Type", item.Type.code);
                            jsonArray.put(jsonItem);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                JSONObject json = new JSONObject();
                try {
                    json.put("contacts", jsonArray);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                data.put("CONTACTS", json.toString());

                Broadcaster.SendBroadcastCommand(getApplicationContext(), ANSWER_RADIO_CONTACTS, data);
            }
        };
        radioContacts.LoadContacts();
    }

    /**
     * Cancels the running load on a new thread, only while XCMP is connected; otherwise
     * radioContacts is kept.
     */
    void CancelContacts()
    {
        new Thread() {
            public void run() {
                if (_xcmp != null && _xcmp.IsConnected() && radioContacts != null) {
                    radioContacts.Cancel();
                    radioContacts = null;
                }
            }
        }.start();
    }

    /**
     * Starts a load only when XCMP is connected; the work runs on a new thread.
     */
    void GetContacts()
    {
        if (_xcmp == null) return;
        if (!_xcmp.IsConnected()) return;

        new Thread() {
            public void run()
            {
                RunContacts();
            }
        }.start();
    }

    /**
     * Asks the radio whether text messages are blocked and whether it has a display. The answer
     * sets IsMessagesBlocked and is broadcast as XCMP_BLOCK_MESSAGES.
     */
    void RequestMessagesMode()
    {
        final MessagesBlockState b = new MessagesBlockState(_xcmp);
        b.OnGetState = new IOnGetBlockedMessageState()
        {
            @Override
            public void OnGetState(boolean isBlocked, boolean is_radio_with_display) {
                Log.d("TestUDP", "is radio with display on get state = " + is_radio_with_display);
                IsMessagesBlocked = isBlocked;
                Console.WriteLine("RequestMessagesMode service : IS_MESSAGE_BLOCKED " + IsMessagesBlocked);
                HashMap<String, String> mapResult = new HashMap<>();
                mapResult.put("XCMP_BLOCK_MESSAGES", String.valueOf(isBlocked));
                mapResult.put("RADIO_WITH_DISPLAY", String.valueOf(is_radio_with_display));
                Broadcaster.SendBroadcastCommand(getApplicationContext(), XCMP_BLOCK_MESSAGES, mapResult);
            }
        };
        b.Request();
    }

    /**
     * Called after the last XCMP attempt fails. It clears the manual flag so a later start may
     * Restart, reports XCMP_CANT_CONNECT and clears connectedToRadio.
     */
    void OnCantConnectXCMP()
    {
        Preferences.Set_IS_MANUAL_DISCONNECT(getApplicationContext(), false);

        Log.d("TestUDP", "OnCant connect to xcmp in service");
        Broadcaster.SendBroadcastCommand(getApplicationContext(), XCMP_CANT_CONNECT);
        connectedToRadio = false;
    }

    /**
     * Reconnects XCMP and TMS over the current PAN link with the current XNLHost, without a new
     * PAN connect.
     */
    void Restart()
    {
        Console.WriteLine(">>> Restart");
        ConnectRadio();
    }
}
