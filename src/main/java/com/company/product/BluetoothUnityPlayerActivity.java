/*
 * Connects a Unity app to two background services: TMSService, which handles the Bluetooth radio
 * link, text messages and XCMP commands, and FileTransferService, which handles server sign-in,
 * events and file transfer. Unity calls the public methods here, and most of them turn into
 * Intents started on one of those services. Answers come back as broadcasts, which the single
 * ClientBroadcastReceiver sorts by action string and forwards to named Unity objects through
 * UnitySendMessage, usually as JSON strings. Shared state includes the connected flag that gates
 * commands to FileTransferService, the launch parameters captured in onCreate, and callback maps
 * keyed by request ID that the answers consume. onCreate must run first, since it sets the static
 * mContext used to build many intents and registers the receiver that onDestroy removes.
 */
package com.company.product;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.util.SparseArray;
import android.view.Surface;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.Belrevik.Interfaces.IContactsProgress;
import com.welriVio.FileTransferService;
import com.welriVio.Interfaces.EventJavaHandler;
import com.welriVio.Interfaces.ServerConnectionCallback;
import com.welriVio.Interfaces.UnityProgressCallback;
import com.motorola.Console;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends Unity's player activity so Unity scripts can call its public methods directly. Slow
 * results reach Unity later as strings through UnitySendMessage, while quick queries such as
 * GetBluetoothState, GetDensity or GetVideoPreview return their values at once.
 */
public class BluetoothUnityPlayerActivity extends UnityPlayerActivity  {

    public static String APP_NAME = "Radio Messenger";
    /**
     * These strings are the action names put on outgoing intents, so any change has to be matched
     * wherever the actions are handled.
     */
    public static String ACTION_OPEN_BLUETOOTH_UNITY_CLIENT = "ACTION_OPEN_BLUETOOTH_UNITY_CLIENT";
    public static String ACTION_CONNECT_BLUETOOTH_UNITY_CLIENT = "ACTION_CONNECT_BLUETOOTH_UNITY_CLIENT";
    public static String ACTION_DISCONNECT_BLUETOOTH_UNITY_CLIENT = "ACTION_DISCONNECT_BLUETOOTH_UNITY_CLIENT";
    public static String ACTION_CLOSE_BLUETOOTH_UNITY_CLIENT = "ACTION_CLOSE_BLUETOOTH_UNITY_CLIENT";
    public static String ACTION_START_DISCOVERY_BLUETOOTH_UNITY_CLIENT = "ACTION_START_DISCOVERY_BLUETOOTH_UNITY_CLIENT";
    public static String ACTION_START_SERVICE = "StartBackground";
    public static String ACTION_RECONNECT_FAILED = "ACTION_RECONNECT_FAILED";
    public static String ACTION_CHAT_RUNED = "ACTION_CHAT_RUNED";
    public static String SET_APP_FOCUS = "SET_APP_FOCUS";
    public static String CreateReceiveChatMessage = "AndroidFileTransferStartReceive";
    public static String UpdateReceiveChatMessage = "UpdateAndroidMessageProgress";
    public static String FinishReceiveChatMessage = "AndroidFinishReceiveMessage";


    public static String CreateSendChatMessage = "OnAndroidStartSendFile";
    public static String UpdateSendChatMessage = "OnAndroidSendDataChange";
    public static String FinishSendChatMessage = "OnAndroidFinishSendFile";
    public static String ModifyChatMessageOnCancelTransfer = "ModifyChatMessageOnCancelTransfer";
    public static String SHOW_NEW_MESSAGE_FILE_TRANSFER ="SHOW_NEW_MESSAGE_FILE_TRANSFER";
    public static String SEND_TMS_MESSAGE = "SEND_TMS_MESSAGE";
    public static String SEND_GROUP_TMS_MESSAGE = "SEND_GROUP_TMS_MESSAGE";
    public static String CHECK_RECIEVED_MESSAGES = "CHECK_RECIEVED_MESSAGES";
    public static String NEED_DELETE_TEMPORARY_MESSAGES = "NEED_DELETE_TEMPORARY_MESSAGES";
    public static String STOP_SEARCH_FOR_RECONNECT = "STOP_SEARCH_FOR_RECONNECT";



    /**
     * Action pair used by RequestRadioLost: REQUEST_RADIO_LOST goes to TMSService, and the answer
     * comes back as an ANSWER_RADIO_LOST broadcast carrying a RADIO_LOST extra.
     */
    public static String  ANSWER_RADIO_LOST = "ANSWER_RADIO_LOST";
    public static String  REQUEST_RADIO_LOST = "REQUEST_RADIO_LOST";

    /**
     * Name of the Unity GameObject that receives most messages here; UnitySendMessage finds the
     * object by this name and calls the named method on it with one string argument, so the object
     * in the scene must carry exactly this name.
     */
    public static String BluetoothManagerUnityObject = "BluetoothManager";
    public static String UNITY_FUNCTION_NAME_RecieveNativeCommands = "RecieveNativeCommands";
    public static String UNITY_FUNCTION_NAME_OnNativeError ="OnNativeError";

    public static String UNITY_FUNCTION_NAME_OnCheckConnectState ="OnCheckConnectState";
    public static String UNITY_FUNCTION_NAME_OnRadioLost ="OnRadioLost";


    /**
     * Error codes passed as the argument to OnNativeError: the first when the adapter exists but
     * is off (CheckBluetoothAdapter), the second when TMSService reports a failed device
     * connection.
     */
    public static String UNITY_NEED_TO_ENABLE_BT = "NEED_TO_ENABLE_BT";
    public static String UNITY_CANT_ESTABLISH_BT_CONNECT= "CANT_ESTABLISH_BT_CONNECT";
    /**
     * COMMAND_CHECK_CONNECT_DEVICE is the action CheckServiceState sends; SET_LOGIN_PARAMS is the
     * action SetLoginParams sends.
     */
    public static String COMMAND_CHECK_CONNECT_DEVICE = "CHECK_CONNECT_DEVICE";
    public static String GET_LAUNCH_PARAMS = "GET_LAUNCH_PARAMS";
    public static String SET_LOGIN_PARAMS = "SET_LOGIN_PARAMS";



    static String LOG_TAG = "Unity Android";
    /**
     * Top-level key of the JSON built by SetParams.
     */
    static String parametersKeyName = "parameters";
    /**
     * Static so that code without an activity reference can reach this activity; it is set in
     * onCreate, so methods that build intents from mContext must not run before then.
     */
    public static Context mContext;

    String LOST_CONNECT ="LOST_CONNECT";
    /**
     * One receiver instance serves every action registered in RegisterClientBroadcastReceiver, and
     * onReceive tells them apart by action string.
     */
    BroadcastReceiver  clientReciever = new ClientBroadcastReceiver();
    /**
     * Set true by OnConnect, by UnityAppStartedWithConnect and by a CurrentStatus broadcast that
     * says so; set false by OnDisconnect. While it is false, SetApplicationFocus,
     * CheckRecievedMessages and ChangeFileTransferConfig send nothing to FileTransferService.
     */
    boolean connected = false;


    /**
     * Values Unity pulls through LoadLaunchParameters; onCreate fills them from the launching
     * intent and OnConnect removes the reconnect-search entry.
     */
    HashMap<String, String> LaunchParams = new HashMap<String,String>();
    /**
     * Only one server-request callback is held at a time. A second RegisterToServer, Unregister or
     * CheckSignedInUser before the first answer replaces it, and the next registerResult or
     * unregisterResult broadcast then goes to the newer caller.
     */
    private ServerConnectionCallback mServerConnectionCallback;
    /**
     * Upload progress listeners keyed by transfer id; a fileTransferProgress broadcast finds one
     * by its id extra, and RemoveListener drops it.
     */
    private SparseArray<UnityProgressCallback> uploadCallback = new SparseArray<UnityProgressCallback>();
    /**
     * Pending event handlers keyed by event ID; each one is used once by ReceivedEventCallback and
     * then removed. Access is synchronized because SendEventToServer may be called on a different
     * thread from the one that delivers answers.
     */
    private final SparseArray<EventJavaHandler> eventCallbacks = new SparseArray<EventJavaHandler>();
    /**
     * Single download listener; a new registration replaces the old one, so only one download
     * reports progress at a time.
     */
    private UnityProgressCallback downloadCallback;
    /**
     * Player for a chat audio clip; SetMessageMediaPlayer replaces it, and it is set back to null
     * when playback completes.
     */
    private MediaPlayer messagePlayer;

    /**
     * Request code for the picker started by AndroidOpenFileDialog; onActivityResult treats only
     * this code together with RESULT_OK as a picked file.
     */
    private static final int REQUEST_CHOOSER = 1234;

    private boolean forceStop = false;

    /**
     * The meaning depends on the caller. CompressImage uses it directly as JPEG quality (0–100),
     * while NewCompress turns it into a byte limit of (value + 1) * 1024, with 0 meaning 5 MB.
     * ChangeFileTransferConfig overwrites it with compressValue.
     */
    private int currentImageMaxLength = 10;

    /**
     * Order matters here. Permissions and thread policy come first, and launch parameters are read
     * from the intent before Unity starts in super.onCreate. The receiver is registered before
     * RunService asks TMSService to open the client, so the service's first broadcasts already
     * have a listener.
     */
    protected void onCreate(Bundle savedInstanceState)
    {
        CheckForPermissions();
        // permitAll lifts the main-thread disk and network checks, so the synchronous file work in
        // CompressImage and NewCompress does not trip StrictMode.
        StrictMode.ThreadPolicy palicy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(palicy);
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();


        Log.i(LOG_TAG,"BluetoothUnityPlayerActivity starting..."+ this.getApplicationContext().getPackageName());
        LaunchParams = new HashMap<String,String>();

        mContext = this;

        // A null action means a plain launch with no parameters. The two notification actions
        // carry the device or search state that Unity later reads through LoadLaunchParameters.
        if(getIntent() != null && getIntent().getAction()!= null)
        {
            String startaction = getIntent().getAction();
            Log.i(LOG_TAG,">>>Start action : "+ startaction);
            if(startaction.equals(NotificationUtilites.NOTIFICATION_FLAG_CONNECT))
            {
                try {
                    String address = getIntent().getStringExtra(Preferences.PARAM_DEVICE_ADDRESS);
                    String name = getIntent().getStringExtra(Preferences.PARAM_DEVICE_NAME);

                    System.out.println("ONCREATE address = " + address + " ; name = " + name);
                    // Address and name are stored only as a pair. COMMAND_START is stored even
                    // when that extra is missing, as a null value.
                    if (address != null && name != null)
                    {
                        LaunchParams.put(Preferences.PARAM_DEVICE_ADDRESS, address);
                        LaunchParams.put(Preferences.PARAM_DEVICE_NAME, name);
                    }
                    LaunchParams.put(Preferences.COMMAND_START, getIntent().getStringExtra(Preferences.COMMAND_START));
                }
                catch (Exception ex)
                {
                    Log.i(LOG_TAG,"onCreate start action exception : "+ ex.getMessage());
                }

            }
            else if(startaction.equals(NotificationUtilites.NOTIFICATION_FLAG_RECONNECT_SEARCHING))
            {
                try
                {
                    // OnConnect removes this entry once a device connects.
                    LaunchParams.put(Preferences.PARAM_RECONNECT_SEARCHING_DEVICES, getIntent().getStringExtra(Preferences.PARAM_RECONNECT_SEARCHING_DEVICES));
                }
                catch (Exception ex)
                {
                    Log.i(LOG_TAG,"onCreate start action exception : "+ ex.getMessage());
                }

            }

        }
        super.onCreate(savedInstanceState);

        // setBackgroundColor reads this field, so it has to be assigned before that call.
        currentWindow = getWindow();
        setBackgroundColor();
        RegisterClientBroadcastReceiver();
        RunService();

    }

    private Window currentWindow;

    /**
     * Clears the full-screen and translucent-status flags so that an opaque status bar shows. On
     * Lollipop and later it also paints the bar opaque RGB 100,135,137; earlier versions keep the
     * system colour.
     */
    public void setBackgroundColor()
    {
        Log.d("Unity", "Setting background color");
        currentWindow.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        currentWindow.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            currentWindow.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            currentWindow.setStatusBarColor(Color.argb(255, 100, 135, 137));
        }
    }

    /**
     * Collects the missing permissions and asks for all of them in one request with code 2. If
     * location is among them, the request waits behind an explanatory dialog and fires only when
     * the user taps yes; dismissing the dialog means no request this launch. Storage is checked
     * only through WRITE, and READ is requested alongside it.
     */
    void CheckForPermissions()
    {
        final ArrayList<String> permissions = new ArrayList<String>();
        if(ContextCompat.checkSelfPermission(this.getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if(ContextCompat.checkSelfPermission(this.getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        if(!permissions.isEmpty())
        {
            if(permissions.contains(Manifest.permission.ACCESS_FINE_LOCATION))
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setCancelable(true);
                builder.setTitle("Location Services Permission");
                builder.setMessage("Android requires that Location Services be enabled to scan for Bluetooth Low Energy devices.");
                builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        ActivityCompat.requestPermissions(BluetoothUnityPlayerActivity.this, permissions.toArray(new String[0]), 2);

                    }
                });
                android.app.AlertDialog dialog = builder.create();
                dialog.show();
            }
            else
            {
                ActivityCompat.requestPermissions(this, permissions.toArray(new String[0]), 2);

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
     * Every filter points at the same receiver. An action added here also needs a branch in
     * ClientBroadcastReceiver.onReceive, or it falls into the device branch at the end, which
     * sends nothing for an action it does not match.
     */
    void RegisterClientBroadcastReceiver()
    {
        registerReceiver(clientReciever, new IntentFilter(TMSService.ACTION_TMSSERVICE_DISCOVER_DEVICE));
        registerReceiver(clientReciever, new IntentFilter(TMSService.ACTION_TMSSERVICE_FINISH_DISCOVERY));
        registerReceiver(clientReciever, new IntentFilter(TMSService.ACTION_TMSSERVICE_ON_CONNECT_DEVICE));
        registerReceiver(clientReciever, new IntentFilter(TMSService.ACTION_TMSSERVICE_ON_DISCONNECT_DEVICE));
        registerReceiver(clientReciever, new IntentFilter(TMSService.ACTION_TMSSERVICE_ON_DEVICE_CONNECTION_FAILED));
        registerReceiver(clientReciever, new IntentFilter(TMSService.ACTION_TMSSERVICE_ON_DEVICE_BOND_STATE_CHANGE));
        registerReceiver(clientReciever, new IntentFilter(TMSService.ACTION_TMSSERVICE_ON_RADIO_LOST));
        registerReceiver(clientReciever, new IntentFilter(TMSService.ACTION_TMSSERVICE_ON_RECONNECT_ATTEMPTS_FAILED));


        registerReceiver(clientReciever, new IntentFilter(NotificationUtilites.NOTIFICATION_FLAG_CONNECT));
        registerReceiver(clientReciever, new IntentFilter(TMSService.COMMAND_TMSSERVICE_ANSWER_CHECK_CONNECT_DEVICE));

        registerReceiver(clientReciever, new IntentFilter(NotificationUtilites.NOTIFICATION_FLAG_DESTROY_SELF));
        registerReceiver(clientReciever, new IntentFilter(NotificationUtilites.NOTIFICATION_FLAG_CANCEL_SEARCHING));


        registerReceiver(clientReciever, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        registerReceiver(clientReciever, new IntentFilter(NotificationUtilites.NOTIFICATION_FLAG_CLICK_ON_RECIEVE_NEW_MESSAGE));
        registerReceiver(clientReciever, new IntentFilter(TMSService.ON_RECIEVE_NEW_MESSAGE));
        registerReceiver(clientReciever, new IntentFilter(TMSService.ON_DELIVER_MESSAGE));

        registerReceiver(clientReciever, new IntentFilter(TMSService.XCMP_STATUS_CHANGE));
        registerReceiver(clientReciever, new IntentFilter(TMSService.ANSWER_XCMP_COMMAND));

        registerReceiver(clientReciever, new IntentFilter(TMSService.ANSWER_RADIO_CONTACTS));
        registerReceiver(clientReciever, new IntentFilter(TMSService.ANSWER_RADIO_CONTACTS_ERROR));
        registerReceiver(clientReciever, new IntentFilter(TMSService.XCMP_BLOCK_MESSAGES));
        registerReceiver(clientReciever, new IntentFilter(TMSService.XCMP_CANT_CONNECT));
        // Generic channels: SendUnityMessage and SendCustomUnityMessage let a service name the
        // Unity method, or object and method, to call, so new calls of that shape need no change
        // here.
        registerReceiver(clientReciever, new IntentFilter("SendUnityMessage"));
        registerReceiver(clientReciever, new IntentFilter("CurrentStatus"));
        registerReceiver(clientReciever, new IntentFilter("registerResult"));
        registerReceiver(clientReciever, new IntentFilter("unregisterResult"));
        registerReceiver(clientReciever, new IntentFilter("fileTransferProgress"));
        registerReceiver(clientReciever, new IntentFilter("fileTransferFileLength"));
        registerReceiver(clientReciever, new IntentFilter("ON_PAN_CONNECTED_RADIO_IP"));
        registerReceiver(clientReciever, new IntentFilter("CloseApp"));
        registerReceiver(clientReciever, new IntentFilter("SendCustomUnityMessage"));
        registerReceiver(clientReciever, new IntentFilter("configChanged"));
        registerReceiver(clientReciever, new IntentFilter("receivedEvent"));
        registerReceiver(clientReciever, new IntentFilter("eventCallback"));
        registerReceiver(clientReciever, new IntentFilter("OnContactsSizeReceived"));
        registerReceiver(clientReciever, new IntentFilter("OnContactsReadSizeChanged"));
        registerReceiver(clientReciever, new IntentFilter("CheckForDisconnect"));
    }

    /**
     * Called from onDestroy, after both services have been told to close.
     */
    void UnregisterClientBroadcastReceiver()
    {
        unregisterReceiver(clientReciever);
    }

    void StopService()
    {
    }

    /**
     * Sends the lost device in the same Name/Address/Bond JSON used for connect and discovery
     * events.
     */
    void OnRadioLost( final MyBTDevice device)
    {
        String data = CreateJSONDevice(device);
        com.unity3d.player.UnityPlayer.UnitySendMessage(BluetoothManagerUnityObject,UNITY_FUNCTION_NAME_OnRadioLost,data);
    }

    /**
     * Runs once for each ACTION_TMSSERVICE_DISCOVER_DEVICE broadcast, so Unity receives devices
     * one at a time until OnDiscoveryFinish.
     */
    public void OnDiscoverDevice( final MyBTDevice device)
    {
        String data = CreateJSONDevice(device);
        com.unity3d.player.UnityPlayer.UnitySendMessage(BluetoothManagerUnityObject, "OnRecieveBluetoothDevice", data);
    }

    public void OnDiscoveryFinish()
    {
        Log.i(LOG_TAG,"StopSearch");
        com.unity3d.player.UnityPlayer.UnitySendMessage(BluetoothManagerUnityObject, "OnFinishDiscovery", "");
    }

    /**
     * Only settled states are reported. STATE_TURNING_ON and STATE_TURNING_OFF pass through the
     * switch without a message, so Unity hears true or false once the change completes.
     */
    public void OnBluetoothStateChange(int state)
    {
        Log.i(LOG_TAG,"[ACTION_STATE_CHANGED]" + state);
        switch (state) {
            case BluetoothAdapter.STATE_OFF:
                com.unity3d.player.UnityPlayer.UnitySendMessage(BluetoothManagerUnityObject, "OnSetBluetoothState", "false");
                break;
            case BluetoothAdapter.STATE_ON:
                com.unity3d.player.UnityPlayer.UnitySendMessage(BluetoothManagerUnityObject, "OnSetBluetoothState", "true");
                break;
        }
    }

    /**
     * Sends only the bond text, for example BOND_BONDED, not the device JSON, so Unity gets no
     * address with it.
     */
    public void OnBondStateChange(final MyBTDevice device)
    {
        com.unity3d.player.UnityPlayer.UnitySendMessage(BluetoothManagerUnityObject, "OnBondStateChange", GetBondState(device.getBondState()));
    }


    /**
     * Scans the running services for one whose class name matches. Since Android 8,
     * getRunningServices reports only the caller's own services.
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
     * Drops the reconnect-search launch parameter so that a later LoadLaunchParameters does not
     * report a search that has ended. Only the first connect after a disconnect asks TMSService
     * for its state (CheckServiceState with logoScene false, so the answer goes to
     * BluetoothManager); repeated connect broadcasts while connected skip that query.
     */
    public void OnConnect(final MyBTDevice device)
    {
        try
        {
            LaunchParams.remove(Preferences.PARAM_RECONNECT_SEARCHING_DEVICES);
        }
        catch (Exception ex)
        {
            Log.d("TestUDP", ex.getMessage());
        }

        Log.d("TestUDP", " Checking service state!!!!!!!!!!!!!!!!!!!!");
        if(!connected)
            CheckServiceState(false);

        connected = true;
        String data = CreateJSONDevice(device);
        Log.d("Unity", "OnConnect " + data);
        com.unity3d.player.UnityPlayer.UnitySendMessage(BluetoothManagerUnityObject, "OnConnect", data);
    }

    /**
     * Clearing connected stops the FileTransferService commands gated on it and makes the next
     * OnConnect query the service state again.
     */
    public void OnDisconnect(final MyBTDevice device)
    {
        connected = false;
        String data = CreateJSONDevice(device);
        com.unity3d.player.UnityPlayer.UnitySendMessage(BluetoothManagerUnityObject, "OnDisconnect", data);

    }

    /**
     * startService creates TMSService if it is not running; the open action then arrives as a
     * second start command on the same service.
     */
    public void RunService()
    {
        Intent i=new Intent(this, TMSService.class);
        startService(i);
        SendCommandToService(ACTION_OPEN_BLUETOOTH_UNITY_CLIENT);
    }

    public void GetChannelName()
    {
        Intent i=new Intent(this, TMSService.class);
        i.setAction("GetRadioChannel");
        startService(i);
    }

    /**
     * Only upload listeners are keyed by ID; the single download listener is left as it is.
     */
    public void RemoveListener(int ID)
    {
        Log.d("TESTCALLBACKS", "RemoveListener with ID = " + ID);
        uploadCallback.remove(ID);
    }

    /**
     * Returns the display scale factor, for example 2.0 on a 320 dpi screen (320 / 160).
     */
    public float GetDensity()
    {
        return this.getResources().getDisplayMetrics().density;
    }




    /**
     * Every value goes in as a String extra, so callers format numbers and the service has to
     * parse them. TMSService is the target unless the Class overloads are used.
     */
    void SendCommandToService(String action, HashMap<String, String> parameters)
    {
        Intent i =new Intent(this.getApplicationContext(),TMSService.class);
        i.setAction(action);

        // Set parameters
        for (Map.Entry<String, String> entry : parameters.entrySet())
        {
            i.putExtra(entry.getKey(), entry.getValue());
        }
        this.startService(i);

    }

    void SendCommandToService(String action)
    {
        SendCommandToService(action, new HashMap<String, String>());
    }


    void SendCommandToService(String action, Class cls)
    {
        SendCommandToService(action, new HashMap<String, String>(), cls);
    }

    /**
     * Same as the TMSService version but for any service class; because startService creates a
     * service that is not running, these calls also start FileTransferService.
     */
    void SendCommandToService(String action, HashMap<String, String> parameters, Class cls)
    {
        Intent i =new Intent(this.getApplicationContext(), cls);
        i.setAction(action);

        // Set parameters
        for (Map.Entry<String, String> entry : parameters.entrySet())
        {
            i.putExtra(entry.getKey(), entry.getValue());
        }
        this.startService(i);
    }


    /**
     * Unity pulls the launch parameters here instead of being sent them, so what onCreate captured
     * stays until OnConnect removes the search entry. A CONNECT notification launch with both
     * device extras gives three entries.
     */
    public String LoadLaunchParameters()
    {
        String result = SetParams(LaunchParams);
        Log.i(LOG_TAG,"<LoadLaunchParameters>"+result);
        return result;
    }

    /**
     * Flattens the map into {"parameters":[{"Key":k,"Value":v},...]}. Entry order follows HashMap
     * iteration, not insertion, so Unity has to look keys up rather than rely on position. A null
     * value makes put drop "Value", leaving only "Key" for that entry, and a JSON error returns an
     * empty string. Example: {A=1} gives {"parameters":[{"Key":"A","Value":"1"}]}.
     */
    public static String SetParams(HashMap<String, String> params)
    {
        String result = "";
        JSONObject json = new JSONObject();
        try
        {
            JSONArray jParams = new JSONArray();

            for (Map.Entry<String, String> entry : params.entrySet())
            {
                JSONObject keyValue = new JSONObject();
                keyValue.put("Key", entry.getKey());
                keyValue.put("Value", entry.getValue());
                jParams.put(keyValue);
            }
            json.put(parametersKeyName, jParams);
            result = json.toString();

        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Relays the XCMP_CANT_CONNECT broadcast to Unity with an empty argument.
     */
    void OnXCMPCantConnect()
    {

        com.unity3d.player.UnityPlayer.UnitySendMessage(BluetoothManagerUnityObject, "OnXCMPCantConnectAndroid", "");
    }

    /**
     * Stores the listener only for uploads; with upload false the call only logs. Reusing an id
     * replaces the earlier listener.
     */
    void RegisterUpdateMessageProxy(final UnityProgressCallback _callback, boolean upload, int id)
    {
        Log.d("TESTCALLBACK", "registering proxy " + upload + " callback != null " + (_callback != null));
        if(upload)
            uploadCallback.put(id, _callback);

    }

    /**
     * Counterpart for downloads: with upload true nothing is stored.
     */
    void RegisterUpdateMessageProxy(final UnityProgressCallback _callback, boolean upload)
    {
        Log.d("TESTCALLBACK", "registering proxy " + upload + " callback != null " + (_callback != null));
        if(upload == false)
        downloadCallback = _callback;
    }

    /**
     * The handler is stored before the service starts, so an answer that arrives quickly still
     * finds it. Reusing an ID that is still pending replaces the earlier handler, which then never
     * fires.
     */
    public void SendEventToServer(final EventJavaHandler handler, int ID, int type, String name, String value, int serverID, int cai)
    {
        Log.d("TESTEVENT", "Received send event to server " + ID + " " + type + " " + name + " " + value + " " + serverID + " " + cai);
        Intent i = new Intent(getApplicationContext(), FileTransferService.class);
        i.setAction("SendEventToServer");
        i.putExtra("ID", ID);
        i.putExtra("type", type);
        i.putExtra("name", name);
        i.putExtra("parameter", value);
        i.putExtra("ServerID", serverID);
        i.putExtra("cai", cai);
        synchronized(eventCallbacks)
        {
            eventCallbacks.put(ID, handler);
        }
        startService(i);
    }

    /**
     * Runs each handler at most once. Success calls onSuccess; failure calls onError and also
     * shows a toast; the entry is removed either way. An ID with no handler, already answered or
     * never sent, is ignored.
     */
    public void ReceivedEventCallback(int ID, String message, boolean success)
    {
        synchronized(eventCallbacks)
        {
            if (eventCallbacks.get(ID) != null)
            {
                if (success)
                    eventCallbacks.get(ID).onSuccess(message);
                else
                {

                    eventCallbacks.get(ID).onError(message);
                    Toast.makeText(getApplicationContext(), "Event error " + message, Toast.LENGTH_LONG).show();

                }
                eventCallbacks.remove(ID);
            }
        }

    }


    /**
     * Starts FileTransferService without an action and marks the link connected, which lets the
     * connected-gated focus, config and message commands reach that service.
     */
    void UnityAppStartedWithConnect()
    {
        Log.d("TestUDP", "Creating second service");
        Intent i =new Intent(mContext, FileTransferService.class);
        startService(i);
        connected = true;
    }

    void DeleteMessage(String requestID)
    {
        Intent i = new Intent(getApplicationContext(), FileTransferService.class);
        i.setAction("DeleteFromLog");
        i.putExtra("requestID", requestID);
        startService(i);
    }


    /**
     * Both services get the same SignInResultConfig id and cai, so they agree on the signed-in
     * server; the values are also kept in connectedServerId and connectedServerCai.
     */
    public void SetRegisterParameters(int id, int cai)
    {
        connectedServerId = id;
        connectedServerCai = cai;

        Intent fileTransferIntent = new Intent(mContext, FileTransferService.class);
        fileTransferIntent.setAction("SignInResultConfig");
        fileTransferIntent.putExtra("id", id);
        fileTransferIntent.putExtra("cai", cai);
        startService(fileTransferIntent);


        Intent tmsIntent = new Intent(mContext, TMSService.class);
        tmsIntent.setAction("SignInResultConfig");
        tmsIntent.putExtra("id", id);
        tmsIntent.putExtra("cai", cai);
        startService(tmsIntent);
    }

    /**
     * logoScene goes out as a boolean extra, while OnAnswerCheckServiceState reads logoScene from
     * the answer as a string and routes to the Canvas object only when it is "true".
     */
    public void CheckServiceState(boolean isLogoScene)
    {
        Log.d("CheckServiceState", "Got CheckServiceState func with boolean logoScene = " + isLogoScene);
        Intent i = new Intent(this.getApplicationContext(), TMSService.class);
        i.setAction(COMMAND_CHECK_CONNECT_DEVICE);
        i.putExtra("logoScene", isLogoScene);
        startService(i);
    }


    /**
     * direction is sent as the increase extra: true for one way through the channels, false for
     * the other.
     */
    public void ChangeChannel(boolean direction)
    {
        Intent i= new Intent(this.getApplicationContext(),TMSService.class);
        i.setAction("ChangeChannel");
        i.putExtra("increase", direction);
        startService(i);
    }

    // on RESULT

    void OnAnswerCheckServiceState(Intent i)
    {
        // Copies the service's answer into a map and sends it to Unity as SetParams JSON. Every
        // value is read with getStringExtra, so an extra the service put as a boolean reads as
        // null and loses its Value in the JSON. A logoScene of "true" sends the map to Canvas;
        // anything else, including a missing value, sends it to BluetoothManager.
        HashMap<String, String> devicePrm = new HashMap<String,String>();

        String isDeviceConnected =  i.getStringExtra("CONNECTED");
        String isDeviceWithManualDisconnect = i.getStringExtra("IS_MANUAL_DISCONNECT");
        String isDeviceChatWork = i.getStringExtra(Preferences.PARAM_CHAT_IS_EXECUTED_ONCE);

        devicePrm.put("DEVICE_ADDRESS", i.getStringExtra("DEVICE_ADDRESS"));
        devicePrm.put("DEVICE_NAME", i.getStringExtra("DEVICE_NAME"));
        devicePrm.put("CONNECTED", isDeviceConnected);
        devicePrm.put("IS_MANUAL_DISCONNECT", isDeviceWithManualDisconnect);
        devicePrm.put(Preferences.PARAM_CHAT_IS_EXECUTED_ONCE, isDeviceChatWork);
        devicePrm.put("TMS_RUNING", i.getStringExtra("TMS_RUNING"));
        devicePrm.put("IS_MESSAGE_BLOCKED", i.getStringExtra("IS_MESSAGE_BLOCKED"));
        devicePrm.put("IS_DISPLAY", i.getStringExtra("IS_DISPLAY"));
        devicePrm.put("RadioIP", i.getStringExtra(("RadioIP")));
        try
        {
            Log.d("TestUDP", "COMMAND_TMSSERVICE_ANSWER_CHECK_CONNECT_DEVICE Sending in Unity current status");
            Log.d("CheckServiceState", "logoScene value in activity : " + i.getStringExtra("logoScene"));
            if(Boolean.valueOf(i.getStringExtra("logoScene")))
            {
                Log.d("CheckServiceState", "send to logo scene");
                com.unity3d.player.UnityPlayer.UnitySendMessage("Canvas",UNITY_FUNCTION_NAME_OnCheckConnectState, SetParams(devicePrm));
            }
            else
            {
                Log.d("CheckServiceState", "send to bluetooth manager");
                com.unity3d.player.UnityPlayer.UnitySendMessage(BluetoothManagerUnityObject,UNITY_FUNCTION_NAME_OnCheckConnectState, SetParams(devicePrm));
            }

        }
        catch (Exception ex)
        {
            Log.i(LOG_TAG,"OnAnswerCheckServiceState error : "+ ex.getMessage());
        }
    }

    public void SendServerMessage(String message, int cai)
    {
        Intent i = new Intent(mContext, FileTransferService.class);
        i.setAction("SendServerMessage");
        i.putExtra("message", message);
        i.putExtra("CAI", cai);
        startService(i);

    }

    /**
     * When FileTransferService is running, only StopAllTransfers is sent and Unity is not told to
     * quit here; otherwise Unity's QuitAppWindow object is asked to quit at once. forceStop
     * records that termination was requested.
     */
    public void TerminateApp()
    {
        forceStop = true;
        if (isMyServiceRunning(FileTransferService.class))
        {
            SendCommandToService("StopAllTransfers", FileTransferService.class);
        }
        else
        {
            UnityPlayer.UnitySendMessage("QuitAppWindow", "QuitApplication", "");
        }
    }

    /**
     * Both services get the close action before the receiver goes away, and super.onDestroy runs
     * last so Unity shuts down after the services have been told.
     */
    protected void onDestroy()
    {
        SendCommandToService(ACTION_CLOSE_BLUETOOTH_UNITY_CLIENT);
        SendCommandToService(ACTION_CLOSE_BLUETOOTH_UNITY_CLIENT, FileTransferService.class);
        UnregisterClientBroadcastReceiver();

        Console.WriteLine("ONDESTROY!");
        super.onDestroy();
    }

    /**
     * Falls back to the hardware address when the device has no cached name, so the Name field is
     * filled either way.
     */
    String GetDevName(final BluetoothDevice device)
    {
        return (device.getName() != null)?device.getName():device.getAddress();
    }
    String GetDevName(final MyBTDevice device)
    {
        return (device.getName() != null)?device.getName():device.getAddress();
    }
    /**
     * Builds {"Name":..,"Address":..,"Bond":..} with the bond as text from GetBondState; a JSON
     * error is logged and whatever was added so far is returned.
     */
    String CreateJSONDevice(final BluetoothDevice device)
    {
        JSONObject data = new JSONObject();
        try {
            data.put("Name",GetDevName(device));
            data.put("Address", device.getAddress());
            data.put("Bond", GetBondState(device.getBondState()));
        }
        catch (JSONException e)
        {
            Log.i(LOG_TAG,e.getMessage());
        }
        return data.toString();
    }
    /**
     * Same fields as CreateJSONDevice but returns the object itself, so SendBondedDevices can put
     * it in an array.
     */
    JSONObject CreateJSONObjectDevice(final BluetoothDevice device)
    {
        JSONObject data = new JSONObject();
        try {
            data.put("Name",GetDevName(device));
            data.put("Address", device.getAddress());
            data.put("Bond", GetBondState(device.getBondState()));
        }
        catch (JSONException e)
        {
            Log.i(LOG_TAG,e.getMessage());
        }
        return data;
    }
    /**
     * MyBTDevice variant, used for devices rebuilt from broadcast extras rather than taken from
     * the adapter.
     */
    String CreateJSONDevice(final MyBTDevice device)
    {
        JSONObject data = new JSONObject();
        try {
            data.put("Name",GetDevName(device));
            data.put("Address", device.getAddress());
            data.put("Bond", GetBondState(device.getBondState()));
        }
        catch (JSONException e)
        {
            Log.i(LOG_TAG,e.getMessage());
        }
        return data.toString();
    }
    /**
     * Returns true only when an adapter exists and is on. Each failure also tells Unity through
     * OnNativeError: NEED_BT when there is no adapter, NEED_TO_ENABLE_BT when it is off.
     */
    public boolean CheckBluetoothAdapter()
    {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if(adapter == null)
        {
            Log.i(LOG_TAG,"Bluetooth is not available!Please install this app on a mobile phone with bluetooth...");
            com.unity3d.player.UnityPlayer.UnitySendMessage(BluetoothManagerUnityObject, UNITY_FUNCTION_NAME_OnNativeError, "NEED_BT");
            return false;
        }
        else
        {
            if (!adapter.isEnabled())
            {
                Log.i(LOG_TAG,"Bluetooth is not enabled!Please enable bluetooth...");
                com.unity3d.player.UnityPlayer.UnitySendMessage(BluetoothManagerUnityObject, UNITY_FUNCTION_NAME_OnNativeError, UNITY_NEED_TO_ENABLE_BT);
                return false;
            }
            else
                Log.i(LOG_TAG,"Bluetooth ... OK");
        }
        return true;
    }

    /**
     * Nothing here checks the file; FileTransferService gets the path as given, together with
     * radio ID, CAI and request ID.
     */
    public void SendAttachMessage(String filepath, int radioid, int cai, int reqID)
    {
        Log.d("TestAttachMessage", "SendAttachMessage in activity");
        Intent i = new Intent(this.getApplicationContext(), FileTransferService.class);
        i.setAction("SendAttachMessage");
        i.putExtra("filepath", filepath);
        i.putExtra("radioid", radioid);
        i.putExtra("cai", cai);
        i.putExtra("reqID", reqID);
        this.startService(i);

    }

    /**
     * Returns Configuration.orientation, for example 1 for portrait and 2 for landscape.
     */
    public int GetScreenOrientation()
    {
        final Configuration configuration = getResources().getConfiguration();
        final int orientation = configuration.orientation;
        return orientation;

    }

    public boolean isLandscapeLeft()
    {
        return isLandscapeLeftOnPhone();
    }
    /**
     * Rotation is measured from the device's natural orientation. ROTATION_0 and ROTATION_90 give
     * true, ROTATION_180 and ROTATION_270 give false.
     */
    public boolean isLandscapeLeftOnPhone()
    {
        WindowManager wm = (WindowManager)   getApplicationContext().getSystemService(Context.WINDOW_SERVICE);

        switch(wm.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_0:
            {
                System.out.println("SCREEN_ORIENTATION_LANDSCAPE");
                return true;
            }
            case Surface.ROTATION_180:
            {
                System.out.println("SCREEN_ORIENTATION_REVERSE_LANDSCAPE");
                return false;
            }
            case Surface.ROTATION_270:
            {
                System.out.println("SCREEN_ORIENTATION_REVERSE_LANDSCAPE");
                return false;
            }
            case Surface.ROTATION_90:
            {
                System.out.println("SCREEN_ORIENTATION_LANDSCAPE");
                return true;
            }
            default:
                return false;
        }
    }

    /**
     * Rewrites the file in place as JPEG, using currentImageMaxLength (default 10) as the quality.
     * The image is decoded fully before FileOutputStream truncates the file on open, so the pixels
     * survive the overwrite.
     */
    public void CompressImage(String path)
    {
        File f = new File(path);
        Log.d("Copmress image", "File size = " + f.length() + " value = " + currentImageMaxLength);
        Bitmap immagex = BitmapFactory.decodeFile(f.getAbsolutePath());
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(f);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        immagex.compress(Bitmap.CompressFormat.JPEG, currentImageMaxLength, fos);
        Log.d("Copmress image", "File size after compress = " + f.length());
    }

    public void GoToSettings()
    {
        Intent intent = new Intent(Settings.ACTION_SETTINGS);
        this.startActivity(intent);
    }

    /**
     * Re-encodes the image at falling JPEG quality until it fits under a byte limit, then replaces
     * the file. The limit is (currentImageMaxLength + 1) * 1024 bytes, or 5 * 1024 * 1024 when the
     * value is 0; with the default 10 that is 11264 bytes.
     */
    public void NewCompress(String path)
    {
        File f = new File(path);
        int maxLength = currentImageMaxLength;
        if (maxLength == 0)
        {
            maxLength = 5 * 1024 * 1024;
        }
        else
        {
            maxLength = (maxLength + 1) * 1024;
        }


        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        // Starts at 105 because the loop subtracts 5 before each try, so the first encode runs at
        // quality 100. Tries go 100, 95, ... down to 5, at most 20 of them; if even quality 5 is
        // over the limit, that last result is written anyway.
        int quality = 105;
        Bitmap bitmap;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // RGB_565 halves bitmap memory compared with ARGB_8888 and drops alpha, which JPEG does
        // not keep anyway.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        // Seeded at the limit so the loop runs at least once.
        int streamLength = maxLength;

        while (streamLength >= maxLength && quality > 5)
        {
            try{
                // Resetting each pass leaves only the latest encode in the stream, and its length
                // is what the loop tests.
                stream.flush();
                stream.reset();
            } catch (IOException e) {
                Log.d("testupload", e.getMessage());
            }
            quality -= 5;
            // Each pass decodes the untouched original file, so quality loss does not build up
            // across passes.
            bitmap = BitmapFactory.decodeFile(f.getAbsolutePath(), options);
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
            byte[] byteArray = stream.toByteArray();
            streamLength = byteArray.length;
            Log.d("testupload", "Quality: " + quality);
            Log.d("testupload", "Size: " + streamLength);
        }

        // The original is deleted only after the final encode is in memory; the chosen bytes are
        // then written to the same path.
        if (f.exists())
        {
            f.delete();
        }

        try
        {
            FileOutputStream fos = new FileOutputStream(f);
            fos.write(stream.toByteArray());
            fos.flush();
            fos.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    public void ClearCachedAndroidMessages(int chatID)
    {
        Intent i = new Intent(this.getApplicationContext(),FileTransferService.class);
        i.setAction("ClearChatHistory");
        i.putExtra("chatID", chatID);
        this.startService(i);
    }

    /**
     * Wraps the paired devices in {"Items":[...]}, each entry in the CreateJSONObjectDevice shape,
     * and sends them in one message, unlike discovery, which sends one device per message.
     */
    public void SendBondedDevices()
    {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Log.i(LOG_TAG,"Get Bonded devices " + adapter.getBondedDevices());

        JSONArray jsonArray = new JSONArray();
        BluetoothDevice[] pairedDevices = new BluetoothDevice[adapter.getBondedDevices().size()];
        adapter.getBondedDevices().toArray(pairedDevices);
        for (BluetoothDevice d : pairedDevices)
        {
            jsonArray.put(CreateJSONObjectDevice(d));
        }
        String jsonResult = "{\"Items\":"+jsonArray.toString()+"}";
        com.unity3d.player.UnityPlayer.UnitySendMessage(BluetoothManagerUnityObject, "OnReceiveBondedBluetoothDevice", jsonResult);
    }

    /**
     * startService is asynchronous, so OnStartDeviceSearch reaches Unity before the service has
     * handled the discovery request.
     */
    public void Search()
    {
        SendCommandToService(ACTION_START_DISCOVERY_BLUETOOTH_UNITY_CLIENT);
        UnityPlayer.UnitySendMessage(BluetoothManagerUnityObject, "OnStartDeviceSearch", "");
    }
    /**
     * Cancels discovery on the adapter directly instead of sending a command to TMSService.
     */
    public void StopSearch()
    {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.cancelDiscovery();
    }


    public String GetDCIMAndroidPath()
    {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath();
    }

    /**
     * Only the GPS provider is checked, so network-only location gives false.
     */
    public boolean CheckIfGpsIsEnabled()
    {
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        return gps_enabled;
    }

    /**
     * Request code 5 is not REQUEST_CHOOSER, so coming back from location settings takes the else
     * branch of onActivityResult and sends OnCancelOpenFileDialog.
     */
    public void GoToSettingsIntent()
    {
        Intent myIntent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS );
        startActivityForResult(myIntent, 5);
    }

    /**
     * getRemoteDevice throws IllegalArgumentException for a malformed address, so the argument
     * must be a valid hardware address such as 00:11:22:AA:BB:CC. The connect request goes out as
     * a broadcast through Broadcaster, not through startService, and ACLReceiver is armed to
     * report the link.
     */
    public void Connect(String adress)
    {
        Log.d("Unity", "Connect to [" + adress + "] ...");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Get the BluetoothDevice object for the Bluetooth Bluetooth's address
        final BluetoothDevice device = adapter.getRemoteDevice(adress);
        HashMap<String, String> params = new HashMap<String,String>();
        params.put("address", device.getAddress());
        Broadcaster.SendBroadcastCommand(this.getApplicationContext(),ACTION_CONNECT_BLUETOOTH_UNITY_CLIENT, params);
        // register ACL connect receiver

        registerReceiver(ACLReceiver, filter_ACTION_ACL_CONNECTED);
    }

    /**
     * Filter for ACLReceiver, registered again on each Connect call.
     */
    IntentFilter filter_ACTION_ACL_CONNECTED = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
    /**
     * On the first broadcast with an action, it tells Unity OnAclConnect and unregisters itself,
     * so it reports once per Connect call.
     */
    private final BroadcastReceiver ACLReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            if(action != null)
            {
                if (action.equals(action)) {
                    Log.i("ACTION_ACL_CONNECTED ", "unity ACTION_ACL_CONNECTED");
                    UnityPlayer.UnitySendMessage(BluetoothManagerUnityObject, "OnAclConnect", "");
                    unregisterReceiver(ACLReceiver);
                }
            }

        }
    };




    /**
     * Each service is contacted only if it is running, because startService would otherwise create
     * FileTransferService just to disconnect it. TMSService gets the request as a broadcast,
     * FileTransferService as a start command.
     */
    public void Disconnect( )
    {
        Log.i(LOG_TAG,"Disconnect");

        if (isMyServiceRunning(TMSService.class)) {
            Broadcaster.SendBroadcastCommand(this.getApplicationContext(),ACTION_DISCONNECT_BLUETOOTH_UNITY_CLIENT, new HashMap<String,String>());
        }
        if (isMyServiceRunning(FileTransferService.class)) {
            Log.d("TestUDP", "Destroying second service");
            Intent i =new Intent(mContext, FileTransferService.class);
            i.setAction(ACTION_DISCONNECT_BLUETOOTH_UNITY_CLIENT);
            startService(i);
        }
    }

    public void killBackgroundProcesses() {
        KillBackgroundProcessesTask killBackgroundProcessesTask = new KillBackgroundProcessesTask();
        killBackgroundProcessesTask.execute();
    }

    /**
     * Changes the adapter only when its state differs from the request. enable and disable return
     * before the change finishes, and the outcome reaches Unity later through the
     * ACTION_STATE_CHANGED broadcast. Any exception, such as a missing permission, is sent to
     * Unity as CANT_CHANGE_BT_STATE.
     */
    public void SetBluetoothState(boolean state)
    {
        Log.i(LOG_TAG,"SetBluetoothState ... "+state);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        try {
            if(state)
            {
                if (!adapter.isEnabled())
                    adapter.enable();
            }
            else
            if (adapter.isEnabled())
                adapter.disable();
        }
        catch (Exception ex)
        {
            UnityPlayer.UnitySendMessage("BluetoothManager", "OnNativeError", "CANT_CHANGE_BT_STATE");
        }
    }




    /**
     * Starts a file send in FileTransferService with the path, id, UID and CAI passed as given.
     */
    public void SendNewFile(String filePath, int fileId, int file_UID, int cai)
    {
        Intent i =new Intent(mContext, FileTransferService.class);
        i.setAction("SendNewFile");
        i.putExtra("path", filePath);
        i.putExtra("id", fileId);
        i.putExtra("UID", file_UID);
        i.putExtra("CAI", cai);
        startService(i);
    }

    /**
     * The CancelByClient action goes without an ID; only CancelBySender carries the UID.
     */
    public void CancelTransferingFromChat(boolean bySender, int UID)
    {
        Intent i =new Intent(mContext, FileTransferService.class);
        if(bySender)
        {
            i.setAction("CancelByClient");
        }
        else
        {
            i.setAction("CancelBySender");
            i.putExtra("ID", UID);
        }
        startService(i);
    }

    /**
     * Gives false both when Bluetooth is off and when the device has no adapter.
     */
    public boolean GetBluetoothState()
    {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if(adapter != null)
            return adapter.isEnabled();
        return false;
    }

    public void ReconnetFailed()
    {
        System.out.println("ANDROID ReconnetFailed ");
        SendCommandToService(ACTION_RECONNECT_FAILED);
    }

    public void NativeMessage_ChatRuned()
    {
        SendCommandToService(ACTION_CHAT_RUNED);
    }

    public void SetXNLHost(String ip)
    {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("address", ip);
        SendCommandToService("SET_XNL_HOST", params);
    }

    /**
     * TMSService always receives the focus value; FileTransferService receives it only while
     * connected.
     */
    public void SetApplicationFocus(String focus)
    {
        Log.d("TestUDP", "Setting focus, connected boolean = " + connected);
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("FOCUS", focus);
        SendCommandToService(SET_APP_FOCUS, params);
        if (connected)
        {
            Log.d("TestUDP", "Sending app focus from activity");
            SendCommandToService(SET_APP_FOCUS, params, FileTransferService.class);
        }
    }

    /**
     * Answers through the receiver with 1 when access is granted and 0 when it is not. A value of
     * 0 means do not prompt, so it answers 0 at once; any other value adds a
     * RequestStorageFragment, with container id 0 and so no view, which asks and answers later.
     */
    public void RequestStoragePermission(StoragePermissionReceiver receiver, int value)
    {
        Log.d("Unity", "RequestStoragePermission in android");
        if (CheckPermission(mContext) == 1)
        {
            receiver.OnPermissionResult(1);
        }
        else
        {
            if (value == 0)
            {
                receiver.OnPermissionResult(0);
            }
            else
            {
                RequestStorageFragment frag = new RequestStorageFragment(receiver);
                ((Activity) mContext).getFragmentManager().beginTransaction().add(0, frag).commit();
            }
        }
    }


    /**
     * Returns 1 when both storage permissions are granted, or on versions before Android 6, where
     * permissions are granted at install time; otherwise 0.
     */
    private int CheckPermission(Context context)
    {
        int result = 0;
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            return 1;
        }

        if (context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
            context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
        {
            result = 1;
        }
        return result;
    }



    /**
     * Sends the transfer settings to FileTransferService only while connected, but stores
     * compressValue either way for the next CompressImage or NewCompress.
     */
    public void ChangeFileTransferConfig(int error, int timeout, int size, int fileSize, int compressValue)
    {
        if (connected)
        {
            Intent i = new Intent(this.getApplicationContext(), FileTransferService.class);
            i.setAction("ChangeConfig");
            i.putExtra("timeout", error);
            i.putExtra("size", timeout);
            i.putExtra("delay", size);
            i.putExtra("threshold", fileSize);
            this.startService(i);
        }
        currentImageMaxLength = compressValue;
    }

    /**
     * TMSService is always asked; FileTransferService is asked too only while connected.
     */
    public void CheckRecievedMessages()
    {
        SendCommandToService(CHECK_RECIEVED_MESSAGES);
        if (connected == true)
        {
            Log.d("TestUDP", "Sending CHECK_RECIEVED_MESSAGES from activity");
            SendCommandToService(CHECK_RECIEVED_MESSAGES, FileTransferService.class);
        }
    }

    /**
     * A null callback keeps the one stored before, so the unregisterResult answer goes to
     * whichever caller set it last.
     */
    public void Unregister(ServerConnectionCallback callback, int serverId, int cai)
    {
        if(callback != null)
        this.mServerConnectionCallback = callback;

        Intent i =new Intent(mContext, FileTransferService.class);
        i.setAction("Unregister");
        i.putExtra("id", serverId);
        i.putExtra("cai", cai);
        startService(i);
    }

    /**
     * No callback is stored, so an unregisterResult broadcast that follows goes to any callback
     * still pending from an earlier call.
     */
    public void ForceUnregister(int id, int cai)
    {
        Intent i =new Intent(mContext, FileTransferService.class);
        i.setAction("ForceUnregister");
        i.putExtra("id", id);
        i.putExtra("cai", cai);
        startService(i);
    }

    /**
     * -1 until SetRegisterParameters records the signed-in server.
     */
    private int connectedServerId = -1;
    private int connectedServerCai = -1;

    /**
     * Replaces any pending callback, which the next registerResult or unregisterResult broadcast
     * then consumes.
     */
    public void CheckSignedInUser(ServerConnectionCallback callback, int id, int cai)
    {
        this.mServerConnectionCallback = callback;
        Intent i =new Intent(mContext, FileTransferService.class);
        i.setAction("CheckForRegister");
        i.putExtra("id", id);
        i.putExtra("cai", cai);
        startService(i);
    }

    /**
     * Listener for contact download progress; while it is null, the size broadcasts are parsed and
     * then dropped.
     */
    IContactsProgress currentContactReceiver;

    public void RegisterContactReceiver(IContactsProgress receiver)
    {
        currentContactReceiver = receiver;
    }

    public void UnregisterContactReceiver()
    {
        currentContactReceiver = null;
    }

    /**
     * Username and password travel as plain intent extras to FileTransferService; the callback
     * fires once on the next registerResult broadcast and is then cleared.
     */
    public void RegisterToServer(ServerConnectionCallback callback, String username, String password, int serverId, int cai)
    {
        Log.d("TESTTESTTEST", "TESTTESTTEST REGISTER TO SREVER IN JAVA");
        this.mServerConnectionCallback = callback;
        Intent i =new Intent(mContext, FileTransferService.class);
        i.setAction("Register");
        i.putExtra("username", username);
        i.putExtra("password", password);
        i.putExtra("serverid", serverId);
        i.putExtra("cai", cai);
        startService(i);
    }


    //Messages!
    public void SendTMSMessage(int radioId, int cai, int forwardpc, String message, long date, int requestId)
    {
        // Numbers become decimal strings because SendCommandToService carries only String extras.
        // SendGroupTMSMessage builds the same map and differs only in its action.
        Console.WriteLine(">> SendTMSMessage");
        HashMap<String, String> prm = new HashMap<String, String>();
        prm.put("RADIO_ID", String.valueOf(radioId));
        prm.put("CAI", String.valueOf(cai));
        prm.put("FORWARD_PC", String.valueOf(forwardpc));
        prm.put("TMS_MESSAGE", message);
        prm.put("DATE", String.valueOf(date));
        prm.put("REQUEST_ID", String.valueOf(requestId));
        SendCommandToService(SEND_TMS_MESSAGE, prm);
    }

    public void SendGroupTMSMessage(int radioId, int cai, int forwardpc, String message, long date, int requestId)
    {
        Console.WriteLine(">> SendTMSMessage");
        HashMap<String, String> prm = new HashMap<String, String>();
        prm.put("RADIO_ID", String.valueOf(radioId));
        prm.put("CAI", String.valueOf(cai));
        prm.put("FORWARD_PC", String.valueOf(forwardpc));
        prm.put("TMS_MESSAGE", message);
        prm.put("DATE", String.valueOf(date));
        prm.put("REQUEST_ID", String.valueOf(requestId));
        SendCommandToService(SEND_GROUP_TMS_MESSAGE, prm);
    }


    /**
     * Builds a MINI_KIND thumbnail (about 512x384) and returns it as JPEG bytes at quality 70. The
     * bitmap is recycled after encoding because only the bytes leave the method.
     */
    public byte[] GetVideoPreview(String path)
    {
        Log.d("Unity","Creating video preview android");
        Bitmap bMap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bMap.compress(Bitmap.CompressFormat.JPEG, 70, baos);
        byte[] imageBytes = baos.toByteArray();

        Log.d("Unity", "Created video preview android with " + imageBytes.length + " bytes " + bMap.getHeight() + " " + bMap.getWidth());
        bMap.recycle();
        return imageBytes;
    }


    /**
     * Returns true only if storage access is already granted; otherwise it starts a request with
     * code 10 and returns false, so the caller has to check again after the user answers.
     */
    public boolean CheckForStoragePermission()
    {
        final ArrayList<String> permissions = new ArrayList<String>();

        if(ContextCompat.checkSelfPermission(this.getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        if(!permissions.isEmpty())
        {
            ActivityCompat.requestPermissions(this, permissions.toArray(new String[0]), 10);
            return false;
        }
        else
            return true;
    }
    /**
     * Same value as GetDensity, read through the application context, with densityDpi logged
     * beside it.
     */
    float GetDPI()
    {
        Console.WriteLine("GetDPI :: "+this.getApplicationContext().getResources().getDisplayMetrics().density + " ; " + this.getApplicationContext().getResources().getDisplayMetrics().densityDpi);
        return this.getApplicationContext().getResources().getDisplayMetrics().density;
    }

    public void DisableWiFi() {
        WifiManager wifiManager = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiManager.setWifiEnabled(false);
    }

    public boolean IsWifiEnabled() {
        WifiManager wifi_manager = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifi_manager.isWifiEnabled();
    }

    /**
     * Replaces any earlier answer listener before asking, so only one is registered at a time; on
     * the first call there is nothing to unregister, and the caught exception is only logged. The
     * listener is registered before the request goes out so a quick answer is not missed, and it
     * stays registered after answering.
     */
    public void RequestRadioLost()
    {
        try {
            unregisterReceiver(radioLostReciever);
        } catch (Exception e)
        {
            Log.d("Errors", "Error in RequestRadioLost " + e.getMessage());
        }

        radioLostReciever = new BroadcastReceiver() {

            @Override
            public void onReceive(Context ctx, Intent intent) {
                String action = intent.getAction();
                if(action != null) {
                    if (action.equals(ANSWER_RADIO_LOST)) {
                        AnswerRadioLost(intent);
                    }
                }
            }
        };

        registerReceiver(radioLostReciever, new IntentFilter(ANSWER_RADIO_LOST));
        SendCommandToService(REQUEST_RADIO_LOST);
    }

    /**
     * Forwards the RADIO_LOST extra unchanged, or null if the answer lacks it.
     */
    void AnswerRadioLost(Intent i)
    {
        String value  = i.getStringExtra("RADIO_LOST");
        Log.i(LOG_TAG,"AnswerRadioLost " +value);
        UnityPlayer.UnitySendMessage("BluetoothManager", "OnAnswerRequestRadioLost", value);
    }

    BroadcastReceiver  radioLostReciever = null;



    /**
     * Sent to both services without the connected check, so FileTransferService is started if it
     * is not running.
     */
    public void NeedDeleteTemporaryMessages()
    {
        SendCommandToService(NEED_DELETE_TEMPORARY_MESSAGES);
        Log.d("TestUDP", "Sending NEED_DELETE_TEMPORARY_MESSAGES from activity");
        SendCommandToService(NEED_DELETE_TEMPORARY_MESSAGES, FileTransferService.class);
    }

    /**
     * Ports are passed as the strings Unity supplies, with no parsing here.
     */
    public void SetLoginParams(String tms_port, String dmr_port)
    {
        HashMap<String, String> prm = new HashMap<String, String>();
        Log.d("SetLoginParams", String.format("params: %s, %s", tms_port, dmr_port));
        prm.put("TMS_PORT", tms_port);
        prm.put("DMR_PORT", dmr_port);
        SendCommandToService(SET_LOGIN_PARAMS, prm);
    }

    public void StopSearchForReconnect()
    {
        SendCommandToService(STOP_SEARCH_FOR_RECONNECT);
    }

    /**
     * The answer comes back as an ANSWER_XCMP_COMMAND broadcast and is handled by
     * OnAnswerXCMPCommand.
     */
    public void XCMPRequestCommand(String cmd)
    {
        HashMap<String, String> prm = new HashMap<String, String>();
        prm.put("COMMAND", cmd);
        SendCommandToService(TMSService.REQUEST_XCMP_COMMAND, prm);
    }

    /**
     * Forwards {"COMMAND":..,"RESULT":..} to Unity. When the result parses as an int and
     * FileTransferService is running, it is also passed on as ConnectedRadioID; a non-numeric or
     * missing result only goes to Unity.
     */
    void OnAnswerXCMPCommand(Intent intent)
    {
        String cmd = intent.getStringExtra("COMMAND");
        String result = intent.getStringExtra("RESULT");

        Log.i(LOG_TAG,">>>>> OnAnswerXCMPCommand "+cmd+":: "+result);

        JSONObject json = new JSONObject();
        try
        {
            json.put("COMMAND",cmd);
            json.put("RESULT",result);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }

        UnityPlayer.UnitySendMessage("BluetoothManager", "OnAnswerXCMPCommand", json.toString());
        if (isMyServiceRunning(FileTransferService.class) && tryParseInt(result))
        {
            Log.d("TestUDP", "SendRadioIdToUnityActivity from service");
            Intent i = new Intent(this.getApplicationContext(), FileTransferService.class);
            i.setAction("SEND_RADIO_ID");
            i.putExtra("ConnectedRadioID", Integer.parseInt(result));
            this.startService(i);
        }
    }

    /**
     * Integer.parseInt also throws NumberFormatException for null, so a missing value gives false;
     * values outside int range, such as 3000000000, give false too.
     */
    boolean tryParseInt(String value)
    {
        try
        {
            Integer.parseInt(value);
            return true;
        }
        catch (NumberFormatException e)
        {
            return false;
        }
    }

    //XCMP CONTACT GETTING
    public void RadioContactsCancel()
    {
        Console.WriteLine("RadioContactsCancel");
        SendCommandToService(TMSService.CANCEL_RADIO_CONTACTS);
    }

    /**
     * The list comes back on an ANSWER_RADIO_CONTACTS broadcast, failures on
     * ANSWER_RADIO_CONTACTS_ERROR, and progress sizes on the OnContacts broadcasts that feed
     * currentContactReceiver.
     */
    public void GetRadioContacts()
    {
        Console.WriteLine("GetRadioContacts");
        SendCommandToService(TMSService.REQUEST_RADIO_CONTACTS);
    }

    void OnAnswerRadioContacts(Intent intent)
    {
        // The CONTACTS string is passed to Unity without parsing.
        String contacts = intent.getStringExtra("CONTACTS");
        Console.WriteLine("OnAnswerRadioContacts! " + contacts);

        UnityPlayer.UnitySendMessage("BluetoothManager", "OnAnswerRadioContactsAndroid", contacts);
    }

    void OnAnswerRadioContactsError(Intent intent)
    {
        Console.WriteLine("OnAnswerRadioContacts! ERROR_CODE");
        UnityPlayer.UnitySendMessage("BluetoothManager", "OnAnswerRadioContactsErrorAndroid", intent.getStringExtra("ERROR_CODE"));
    }

    void OnXCMPMessagesBlockedAnswer(Intent i)
    {
        // Both flags are nested as {"blocked_params":{"blocked":..,"display":..}}; a null extra is
        // left out of the inner object by put.
        String blocked = i.getStringExtra("XCMP_BLOCK_MESSAGES");
        String display = i.getStringExtra("RADIO_WITH_DISPLAY");

        JSONObject result = new JSONObject();
        JSONObject resultParams = new JSONObject();
        try
        {
            resultParams.put("blocked",blocked);
            resultParams.put("display",display);
            result.put("blocked_params",resultParams);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Console.WriteLine("OnXCMPMessagesBlockedAnswer>> " + result.toString());

        UnityPlayer.UnitySendMessage("BluetoothManager", "OnAnswerXCMPBlockMessagesAndroid", result.toString());

    }




    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CHOOSER && resultCode == Activity.RESULT_OK)
        {


            final Uri uri = data.getData();

            // Get the File path from the Uri
            String path = FileUtils.getPath(this.getApplicationContext(), uri);
            Console.WriteLine("1AndroidOpenFileDialog onActivityResult>>> " + data + ";" + path);
            // A path that FileUtils cannot resolve counts as a cancel, so Unity never receives an
            // empty path.
            if(path == null || path.equals(""))
            {
                try
                {
                    UnityPlayer.UnitySendMessage("BluetoothManager", "OnCancelOpenFileDialog", "");
                }
                catch (Exception ex)
                {
                    Console.WriteLine("AndroidOpenFileDialog OnCancel Exception " + ex.getMessage());
                }
            }
            else
                UnityPlayer.UnitySendMessage("BluetoothManager", "OnGetFilePathToTransfer", path);

        }
        else
        {
            try
            {
                UnityPlayer.UnitySendMessage("BluetoothManager", "OnCancelOpenFileDialog", "");
            }
            catch (Exception ex)
            {
                Console.WriteLine("AndroidOpenFileDialog OnCancel Exception " + ex.getMessage());
            }

        }
    }

    public void AndroidOpenFileDialog() {
        Uri startDir = Uri.parse(Environment.getExternalStorageDirectory().getAbsolutePath());

        Intent intent = new Intent()
                .setAction(Intent.ACTION_OPEN_DOCUMENT)
                .setDataAndType(startDir, "*/*");
        Intent chooser = Intent.createChooser(intent, "Select a file");
        startActivityForResult(chooser, REQUEST_CHOOSER);
    }

    String GetMime(File file)
    {
        Uri data = Uri.fromFile(file);
        String type = "image/*";
        if (file.toString().contains(".doc") || file.toString().contains(".docx"))
        {
            // Word document
            type = "application/msword";
        }
        else if (file.toString().contains(".pdf"))
        {
            // PDF file
            type = "application/pdf";
        }
        else if(file.toString().contains(".ppt") || file.toString().contains(".pptx"))
        {
            // Powerpoint file
            type = "application/vnd.ms-powerpoint";
        }
        else if(file.toString().contains(".xls") || file.toString().contains(".xlsx"))
        {
            // Excel file
            type = "application/vnd.ms-excel";
        }
        else if(file.toString().contains(".zip") || file.toString().contains(".rar"))
        {
            // ZIP archive
            type = "application/zip";
        }
        else if(file.toString().contains(".rtf"))
        {
            // RTF file
            type = "application/rtf";
        }
        else if(file.toString().contains(".wav") || file.toString().contains(".mp3"))
        {
            // WAV audio file
            type = "audio/*";
        }
        else if(file.toString().contains(".gif"))
        {
            // GIF file
            type = "image/*";
        }
        else if(file.toString().contains(".jpg") || file.toString().contains(".jpeg") || file.toString().contains(".png"))
        {
            // JPG file
            type = "image/*";
        }
        else if(file.toString().contains(".txt"))
        {
            // Text file
            type = "text/plain";
        }
        else if(file.toString().contains(".3gp") || file.toString().contains(".mpg") || file.toString().contains(".mpeg") || file.toString().contains(".mpe") || file.toString().contains(".mp4") || file.toString().contains(".avi"))
        {
            // Video files
            type = "video/*";
        }
        else
        {
            type = "*/*";
        }
        return type;
    }

    public void OpenFileDirectory(String path)
    {
        Log.d("OPENING FILE WITH PATH", "1");
        File file = new File(path);

        Uri contentUri = null;
        try
        {
            contentUri = FileProvider.getUriForFile(this,  this.getApplicationContext().getPackageName() + ".provider", file);
        }
        catch (Exception ex)
        {
            try
            {
                contentUri = Uri.fromFile(file);
            }
            catch (Exception ex2)
            {
                Log.d("OPENING FILE WITH PATH", ex2.getMessage());
                return;
            }
        }


        Log.d("OPENING FILE WITH PATH", "2");
        String type = GetMime(file);

        Intent newIntent = new Intent();
        newIntent.setAction(Intent.ACTION_VIEW);
        newIntent.setDataAndType(contentUri, type);
        newIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);


        Log.d("OPENING FILE WITH PATH", "3");
        // setAction replaces the action given to the constructor, so this is an ACTION_VIEW intent
        // that differs from newIntent only by the CONTENT_TYPE extra.
        Intent samsungIntent = new Intent("com.sec.android.app.myfiles.PICK_DATA");
        samsungIntent.setAction(Intent.ACTION_VIEW);
        samsungIntent.setDataAndType(contentUri,  type);
        samsungIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        samsungIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        samsungIntent.putExtra("CONTENT_TYPE", type);

        Log.d("OPENING FILE WITH PATH", "4");
        Intent it = null;
        // When some activity resolves that intent, the chooser is built around it and newIntent is
        // offered as an extra initial choice; otherwise the chooser wraps newIntent alone.
        if (this.getApplicationContext().getPackageManager().resolveActivity(samsungIntent, 0) != null)
        {
            Log.d("OPENING FILE WITH PATH", "5");
            it = Intent.createChooser(samsungIntent, "View File");
            it.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{newIntent});
        }
        else
        {
            Log.d("OPENING FILE WITH PATH", "6");
            it = Intent.createChooser(newIntent, "View File");
        }

        // The flags are set on the chooser itself because it is the intent actually started from
        // the application context.
        it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.getApplicationContext().startActivity(it);
    }


    /**
     * Every field travels as a string to TMSService under SHOW_NEW_MESSAGE_FILE_TRANSFER, with
     * booleans turned into "true" or "false".
     */
    public void ShowNewTransferFileMessageNotification(String requestId, String chatId, String msgDate, String notificationText, boolean isErrorType, boolean isInProgressType, boolean mgsIsTransferFile, String msgText, String FileStatus, String FilePath, String SenderID)
    {
        Console.WriteLine("ShowNewTransferFileMessageNotification " + requestId + ":");
        HashMap<String, String> prm = new HashMap<String, String>();
        prm.put("REQUEST_ID", requestId);
        prm.put("MESSAGE_TEXT", msgText);
        prm.put("DATE", msgDate);
        prm.put("CHAT_ID", chatId);
        prm.put("NOTIFICATION_TEXT", notificationText);
        prm.put("IS_ERROR", Boolean.toString(isErrorType));
        prm.put("IS_IN_PROGRESS", Boolean.toString(isInProgressType));
        prm.put("IS_TRANSFER_FILE", Boolean.toString(mgsIsTransferFile));
        prm.put("FILE_STATUS", FileStatus);
        prm.put("FILE_PATH", FilePath);
        prm.put("SENDER_ID", SenderID);

        SendCommandToService(SHOW_NEW_MESSAGE_FILE_TRANSFER, prm);
    }

    public void PlayMessageAudio()
    {
        PlayMessage();
    }

    /**
     * Returns the clip length in milliseconds from MediaPlayer.getDuration.
     */
    public int SetMessageAudioPath(String path)
    {
        return SetMessageMediaPlayer(path, this.getApplicationContext());
    }

    public void PauseMessageAudio()
    {
        StopMessage();
    }

    /**
     * Releases any previous player before creating the new one, so only one native player is held.
     * MediaPlayer.create returns a prepared player, so PlayMessage can start it at once. On
     * completion the player releases itself and the field goes null, so replaying needs another
     * SetMessageAudioPath call.
     */
    public int SetMessageMediaPlayer(String path, Context context)
    {
        if (messagePlayer != null)
        {
            messagePlayer.release(); //Удаляем старый поток
            messagePlayer = null;
        }
        Log.d("SoundManager", "Got path = " + path);
        messagePlayer = MediaPlayer.create(context, Uri.parse(path));
        MediaPlayer.OnCompletionListener listener = new MediaPlayer.OnCompletionListener()
        {
            @Override
            public void onCompletion(MediaPlayer mp)
            {
                mp.release();
                messagePlayer = null;
            }
        };
        messagePlayer.setOnCompletionListener(listener);

        return messagePlayer.getDuration();
    }

    /**
     * Does nothing when no clip is loaded or the last one has finished.
     */
    public void PlayMessage()
    {
        if (messagePlayer != null)
        {
            messagePlayer.start();
        }
    }

    /**
     * pause keeps the playback position, so a later PlayMessage resumes where it stopped.
     */
    public void StopMessage()
    {
        Log.d("SoundManager", "Pausing");
        if (messagePlayer != null)
        {
            messagePlayer.pause();
            Log.d("SoundManager", "Paused");
        }
    }

    /**
     * Device-related TMSService actions have no branch of their own and reach the final else,
     * which builds a MyBTDevice from the NAME, ADDRESS and BOND extras before choosing a handler;
     * an action that matches nothing there sends nothing.
     */
    class ClientBroadcastReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Filled only by the notification branches and serialized with SetParams.
            HashMap<String, String> params = new HashMap<String,String>();

            String action = intent.getAction();

            Log.d("Unity", "ACTION RECIEVED : " + action);
            if(TMSService.ACTION_TMSSERVICE_FINISH_DISCOVERY.equals(action))
            {
                OnDiscoveryFinish();
            }
            else if(NotificationUtilites.NOTIFICATION_FLAG_CONNECT.equals(action))
            {
                System.out.println(">>>>> to unity : NOTIFICATION_FLAG_CONNECT");
                // Unlike the launch path in onCreate, this always sets COMMAND_START to
                // PARAM_NEED_CONNECT instead of copying an extra.
                params.put(Preferences.COMMAND_START, Preferences.PARAM_NEED_CONNECT);
                String address = intent.getStringExtra(Preferences.PARAM_DEVICE_ADDRESS);
                String name = intent.getStringExtra(Preferences.PARAM_DEVICE_NAME);
                System.out.println("address = " + address + ";name  = "+name);
                if (address != null && name != null)
                {
                    params.put(Preferences.PARAM_DEVICE_ADDRESS, address);
                    params.put(Preferences.PARAM_DEVICE_NAME, name);
                }
                com.unity3d.player.UnityPlayer.UnitySendMessage(BluetoothManagerUnityObject, UNITY_FUNCTION_NAME_RecieveNativeCommands, SetParams(params));
            }
            else if(TMSService.COMMAND_TMSSERVICE_ANSWER_CHECK_CONNECT_DEVICE.equals(action))
            {
                OnAnswerCheckServiceState(intent);

            }
            else if(NotificationUtilites.NOTIFICATION_FLAG_CANCEL_SEARCHING.equals(action))
            {
                params.put("NOTIFICATION", "CANCEL_SEARCHING");
                UnityPlayer.UnitySendMessage(BluetoothManagerUnityObject, UNITY_FUNCTION_NAME_RecieveNativeCommands, SetParams(params));
            }
            else if(NotificationUtilites.NOTIFICATION_FLAG_DESTROY_SELF.equals(action))
            {
                params.put("NOTIFICATION", "DESTROY_SELF");
                UnityPlayer.UnitySendMessage(BluetoothManagerUnityObject, UNITY_FUNCTION_NAME_RecieveNativeCommands, SetParams(params));
            }
            else if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(action))
            {
                // The state is read back from the adapter rather than from the broadcast's extra.
                int state = BluetoothAdapter.getDefaultAdapter().getState();
                OnBluetoothStateChange(state);
            }
            else if ("CurrentStatus".equals(action))
            {
                // A missing status extra parses as false.
                connected = Boolean.parseBoolean(intent.getStringExtra("status"));
                Log.d("TestUDP", "Received currentStatus from service to activity with value = " + connected);
            }
            else if(TMSService.ACTION_TMSSERVICE_ON_RECONNECT_ATTEMPTS_FAILED.equals(action))
            {

                UnityPlayer.UnitySendMessage(BluetoothManagerUnityObject, "OnReconnectAttemptsFailed", "");

            }
            else if(NotificationUtilites.NOTIFICATION_FLAG_CLICK_ON_RECIEVE_NEW_MESSAGE.equals(action))
            {
                // Only logged; nothing goes to Unity for this click.
                Console.WriteLine("PARAM :   >" +  intent.getStringExtra("RADIO") +": " + intent.getStringExtra("MESSAGE"));
            }
            else if("ON_RECIEVE_NEW_MESSAGE".equals(action))
            {
                Console.WriteLine("UNITY ANDROID___ON_RECIEVE_NEW_MESSAGE " + intent.getStringExtra("MESSAGES"));
                // The MESSAGES string reaches SetReceivedMessages without parsing.
                UnityPlayer.UnitySendMessage(BluetoothManagerUnityObject, "SetReceivedMessages", intent.getStringExtra("MESSAGES"));
            }
            else if(TMSService.ON_DELIVER_MESSAGE.equals(action))
            {
                Console.WriteLine("BT unyty player : ON_DELIVER_MESSAGE");
                JSONObject json = new JSONObject();
                try
                {
                    // RADIO_ID fills both chatId and sender.id, giving {chatId, date, requestId,
                    // sender:{id}}.
                    json.put("chatId", intent.getStringExtra("RADIO_ID"));
                    json.put("date", intent.getStringExtra("DATE"));
                    json.put("requestId", intent.getStringExtra("REQUEST_ID"));
                    JSONObject sender = new JSONObject();
                    sender.put("id", intent.getStringExtra("RADIO_ID"));
                    json.put("sender", sender);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                UnityPlayer.UnitySendMessage(BluetoothManagerUnityObject, "SetDeliveredMessage",json.toString()
                        );
            }
            else if(TMSService.XCMP_STATUS_CHANGE.equals(action))
            {
                Log.i(LOG_TAG,"XCMP_STATUS_CHANGE " + intent.getStringExtra("STATE"));
                UnityPlayer.UnitySendMessage(BluetoothManagerUnityObject, "XCMP_ChangeStatus", intent.getStringExtra("STATE"));
            }
            else if(TMSService.ANSWER_XCMP_COMMAND.equals(action))
            {
                OnAnswerXCMPCommand(intent);
            }
            else if(TMSService.ANSWER_RADIO_CONTACTS.equals(action))
            {
                OnAnswerRadioContacts(intent);
            }
            else if(TMSService.ANSWER_RADIO_CONTACTS_ERROR.equals(action))
            {
                OnAnswerRadioContactsError(intent);
            }
            else if(TMSService.XCMP_BLOCK_MESSAGES.equals(action))
            {
                OnXCMPMessagesBlockedAnswer(intent);
            }
            else if(TMSService.XCMP_CANT_CONNECT.equals(action))
            {
                Log.d("TestUDP", "OnCant connect to xcmp in activity");
                OnXCMPCantConnect();
            }
            else if ("SendUnityMessage".equals(action))
            {
                String func = intent.getStringExtra("func");
                Log.d("TestUDP", "Sending Unity message " + func);
                // The service chooses the method on BluetoothManager, and the message extra is its
                // argument.
                UnityPlayer.UnitySendMessage(BluetoothManagerUnityObject, func, intent.getStringExtra("message"));
            }
            else if ("SendCustomUnityMessage".equals(action))
            {
                Log.d("TestUDP", "Sending Custom Unity message");
                // In this variant the message extra names the object and func the method, called
                // with an empty argument.
                UnityPlayer.UnitySendMessage(intent.getStringExtra("message"), intent.getStringExtra("func"), "");
            }
            else if ("registerResult".equals(action))
            {
                Log.d("TESTTESTTEST", "GOT REGISTER RESULT");
                // One-shot: the stored callback is cleared after answering, and an answer with no
                // pending callback is dropped. A missing keys extra is sent as an empty string.
                if(mServerConnectionCallback != null)
                {
                    boolean result = Boolean.parseBoolean(intent.getStringExtra("result"));
                    String keys = intent.getStringExtra("keys");
                    String username = intent.getStringExtra("username");
                    if (keys == null)
                        keys = "";
                    if (result == true)
                        mServerConnectionCallback.onSuccess(username, keys);
                    else
                        mServerConnectionCallback.onError(username, intent.getStringExtra("message"));
                    mServerConnectionCallback = null;
                }
            }
            else if ("configChanged".equals(action))
            {
                // Server config and event payloads go to the ServerButtons object, not
                // BluetoothManager.
                UnityPlayer.UnitySendMessage("ServerButtons", "ConfigChanged", intent.getStringExtra("keys"));
            }
            else if ("receivedEvent".equals(action))
            {
                UnityPlayer.UnitySendMessage("ServerButtons", "ReceivedEvent", intent.getStringExtra("keys"));
            }
            else if ("eventCallback".equals(action))
            {
                // success and ID arrive as strings and are parsed before ReceivedEventCallback
                // runs the stored handler.
                boolean result = Boolean.parseBoolean(intent.getStringExtra("success"));
                String message = intent.getStringExtra("message");
                int ID = Integer.parseInt(intent.getStringExtra("ID"));
                ReceivedEventCallback(ID, message, result);
            }
            else if ("unregisterResult".equals(action))
            {
                Log.d("TESTTESTTEST", "GOT UNREGISTER RESULT");
                // Same one-shot rule as registerResult, with an empty string in place of keys on
                // success.
                if(mServerConnectionCallback != null)
                {
                    boolean result = Boolean.parseBoolean(intent.getStringExtra("result"));
                    String username = intent.getStringExtra("username");

                    if (result == true)
                        mServerConnectionCallback.onSuccess(username, "");
                    else
                        mServerConnectionCallback.onError(username, intent.getStringExtra("message"));
                    mServerConnectionCallback = null;
                }
            }
            else if ("CheckForDisconnect".equals(action))
            {
                UnityPlayer.UnitySendMessage("ServerButtons", "CheckForDisconnect", intent.getStringExtra("serverId"));
            }
            else if ("fileTransferProgress".equals(action))
            {
                // Upload progress goes to the listener registered under the id extra, and an
                // unknown id is ignored; download progress goes to the single download listener.
                // progress is parsed as an int, so "42" gives 42.
                boolean isUpload = Boolean.parseBoolean(intent.getStringExtra("upload"));
                Log.d("TESTCALLBACK", "sending progress " + isUpload);
                if(isUpload)
                {
                    Log.d ("TESTCALLBACK", "uploadcallback = " + (uploadCallback != null));
                    if(uploadCallback != null)
                    {
                        Log.d ("TESTCALLBACK", "sending progress");
                        UnityProgressCallback callback =  uploadCallback.get(Integer.parseInt(intent.getStringExtra("id")));
                        if (callback != null)
                            callback.SendProgressChanged(Integer.parseInt(intent.getStringExtra("progress")));
                    }
                }
                else
                {
                    Log.d ("TESTCALLBACK", "downloadcallback = "+ (downloadCallback != null));
                    if(downloadCallback != null)
                    {
                        Log.d ("TESTCALLBACK", "download progress");
                        downloadCallback.GetProgressChanged(Integer.parseInt(intent.getStringExtra("progress")));
                    }
                }
            }
            else if ("fileTransferFileLength".equals(action))
            {
                // The length is parsed as a long, so sizes above 2 GB fit.
                if (downloadCallback != null)
                    downloadCallback.ReceivedFileLength(Long.parseLong(intent.getStringExtra("fileLength")));
            }
            else if ("ON_PAN_CONNECTED_RADIO_IP".equals(action))
            {
                String strIp = intent.getStringExtra("ip");
                UnityPlayer.UnitySendMessage(BluetoothManagerUnityObject, "IPAdressReceivedFromConnectedPan", strIp);
            }
            else if ("CloseApp".equals(action))
            {
                UnityPlayer.UnitySendMessage(BluetoothManagerUnityObject, "CloseApplication", "");
            }
            else if ("OnContactsSizeReceived".equals(action))
            {
                // A non-numeric size is logged and dropped instead of reaching the contact
                // listener.
                try
                {
                    int size = Integer.parseInt(intent.getStringExtra("size"));
                    if (currentContactReceiver != null)
                        currentContactReceiver.OnContactsSizeReceived(size);
                }
                catch (NumberFormatException ex)
                {
                    Log.d("Errors", "Wrong contact size " + ex.getMessage());
                }
            }
            else if ("OnContactsReadSizeChanged".equals(action))
            {
                try
                {
                    int size = Integer.parseInt(intent.getStringExtra("size"));
                    if (currentContactReceiver != null)
                        currentContactReceiver.OnContactsReadSizeChanged(size);
                }
                catch (NumberFormatException ex)
                {
                    Log.d("Errors", "Wrong contact size " + ex.getMessage());
                }
            }
            else
            {
                try
                {
                    // BOND defaults to 0, which matches no bond constant and becomes BOND_UNKNOW
                    // in GetBondState.
                    int bond = 0;
                    if (intent.getStringExtra(MyBTDevice.BOND) != null)
                        bond = Integer.parseInt(intent.getStringExtra(MyBTDevice.BOND));

                    MyBTDevice device = new MyBTDevice(intent.getStringExtra(MyBTDevice.NAME), intent.getStringExtra(MyBTDevice.ADDRESS), bond);

                    if(TMSService.ACTION_TMSSERVICE_DISCOVER_DEVICE.equals(action))
                    {
                        OnDiscoverDevice(device);
                    }
                    else if(TMSService.ACTION_TMSSERVICE_ON_CONNECT_DEVICE.equals(action))
                    {
                        OnConnect(device);
                    }
                    else if(TMSService.ACTION_TMSSERVICE_ON_DISCONNECT_DEVICE.equals(action))
                    {
                        OnDisconnect(device);
                    }
                    else if(TMSService.ACTION_TMSSERVICE_ON_DEVICE_BOND_STATE_CHANGE.equals(action))
                    {
                        OnBondStateChange(device);
                    }
                    else if(TMSService.ACTION_TMSSERVICE_ON_DEVICE_CONNECTION_FAILED.equals(action))
                    {
                        // A connection failure is reported as an error code, without the device
                        // JSON.
                        com.unity3d.player.UnityPlayer.UnitySendMessage(BluetoothManagerUnityObject, UNITY_FUNCTION_NAME_OnNativeError, UNITY_CANT_ESTABLISH_BT_CONNECT);
                    }
                    else if(TMSService.ACTION_TMSSERVICE_ON_RADIO_LOST.equals(action))
                    {
                        OnRadioLost(device);
                    }
                }
                catch (Exception ex)
                {
                    // A failure while parsing extras or running a handler is logged with its
                    // action and does not reach Unity.
                    Log.i(LOG_TAG, action + " -> EXCEPTION : " + ex.getMessage());
                }

            }
        }

    }

    /**
     * Maps BluetoothDevice bond constants to names: 12 gives BOND_BONDED, 11 BOND_BONDING, 10
     * BOND_NONE, and anything else BOND_UNKNOW.
     */
    String GetBondState(int constantBondState)
    {
        switch (constantBondState)
        {
            case BluetoothDevice.BOND_BONDED:
                return "BOND_BONDED";
            case BluetoothDevice.BOND_BONDING:
                return "BOND_BONDING";
            case BluetoothDevice.BOND_NONE:
                return "BOND_NONE";

            default:
                return "BOND_UNKNOW";

        }

    }
}
