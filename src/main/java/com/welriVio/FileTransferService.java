/*
 * Runs as a foreground Android service that queues outgoing files and server messages and sends
 * them over UDP port 4004, either straight to radios or through SIP-style server messages, and
 * keeps a JSON transfer log for the chat front end. onCreate builds the UDP listener, controllers
 * and notification handlers, then starts one background queue thread. onStartCommand dispatches on
 * the intent action string to cancel, queue, open, register, reconnect or shut down. The queue
 * thread blocks on the private _waitor monitor and runs again only when NotifyWaitor is called or
 * a timed wait ends, so the code that adds or cancels work here calls NotifyWaitor. Most state is
 * static (server, Tasks, fileBytes, the queue processors, the notification handlers), so other
 * classes share it, and DestroyService clears it before it kills the process.
 */
package com.welriVio;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.company.product.BluetoothUnityPlayerActivity;
import com.company.product.Broadcaster;
import com.company.product.NotificationUtilites;
import com.company.product.Preferences;
import com.welriVio.FIlesMessages.MessageTypes;
import com.welriVio.FIlesMessages.RTPHeader;
import com.welriVio.FIlesMessages.StartSessionMessage;
import com.welriVio.FIlesMessages.UDPMessageCreator;
import com.welriVio.GpsController.GpsController;
import com.welriVio.GpsController.RadioLocationResolver;
import com.welriVio.Interfaces.FileTranserCancelEvents;
import com.welriVio.Interfaces.ReceivedMessagesListener;
import com.welriVio.NotificationHandlers.NotificationsHandler;
import com.welriVio.NotificationHandlers.ReceiveNotificationHandler;
import com.welriVio.NotificationHandlers.SendNotificationHandler;
import com.welriVio.NotificationHandlers.ServiceNotificationHandler;
import com.welriVio.RadioFileTransfer.Constants;
import com.welriVio.RadioFileTransfer.CreateResponseHandlerTask;
import com.welriVio.RadioFileTransfer.DataQueueProcessor;
import com.welriVio.RadioFileTransfer.ErrorTypes;
import com.welriVio.RadioFileTransfer.FileDownloadIntentService;
import com.welriVio.RadioFileTransfer.FileUploadIntentService;
import com.welriVio.RadioFileTransfer.Icons;
import com.welriVio.RadioFileTransfer.JsonDataForLogs;
import com.welriVio.RadioFileTransfer.JsonObjectsDataContainer;
import com.welriVio.RadioFileTransfer.MemoryController;
import com.welriVio.RadioFileTransfer.QueueProcessor;
import com.welriVio.RadioFileTransfer.ReceiveDataTask;
import com.welriVio.RadioFileTransfer.ReceivedMessageController;
import com.welriVio.RadioFileTransfer.ResponseHandler;
import com.welriVio.RadioFileTransfer.ResponseHandlerDataClass;
import com.welriVio.RadioFileTransfer.ResponseListenerController;
import com.welriVio.RadioFileTransfer.SendMessageTask;
import com.welriVio.RadioFileTransfer.SendMessageTaskData;
import com.welriVio.RadioFileTransfer.SoundManager;
import com.welriVio.RadioFileTransfer.TaskInfoContainer;
import com.welriVio.RadioFileTransfer.UDPListener;
import com.welriVio.SIPMessage.ConvertSIPData;
import com.welriVio.SIPMessage.DataSessionController;
import com.welriVio.SIPMessage.KeyStruct;
import com.welriVio.SIPMessage.NotDeliveredFileTransferMessage;
import com.welriVio.SIPMessage.SIPEventMessage;
import com.welriVio.SIPMessage.SIPHeader;
import com.welriVio.SIPMessage.SIPLogger;
import com.welriVio.SIPMessage.SIPMessageController;
import com.welriVio.SIPMessage.SIPResponseEventMessage;
import com.motorola.Console;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileTransferService extends Service {
    /**
     * Built in onCreate around the UDP listener and set to null in DestroyService.
     */
    ReceivedMessageController controller;
    /**
     * Handler() binds to the Looper of the thread that initialises this class, so runOnUiThread
     * reaches the UI thread only when that thread was the main thread.
     */
    public static Handler handler = new Handler();
    /**
     * Set in onCreate and nulled in DestroyService, so CancelTransfer, OpenFileDirectory and the
     * onStartCommand branches that use it rely on the service still being alive.
     */
    public static Context mContext;

    public static void runOnUiThread(Runnable r) {
        handler.post(r);
    }

    public static SoundManager soundManager;

    public static SIPMessageController serverContactsMessagesController;

    /**
     * Holds the whole content of the file StartSendFile loaded last, and ResendLostPackets cuts
     * its chunks from it, so only one outgoing radio file is held in memory at a time.
     */
    public static byte[] fileBytes;

    /**
     * Starts true, so the queue thread waits until a RadioConnected intent clears it, and
     * RadioDisconnected sets it again.
     */
    public static boolean radioDisconected = true;
    /**
     * Set by the close action; the next RadioConnected clears it, restores focus and replays the
     * stored log.
     */
    public static boolean unityAppClosed = false;

    public static FileTransferService Instance;
    IBinder mBinder = new LocalBinder();

    /**
     * Only one listener per direction is kept, and the cancel branches in onStartCommand set a
     * listener to null after calling TransferCancelled on it.
     */
    public static FileTranserCancelEvents uploadListener, downloadListener;

    /**
     * Lets a client bound in the same process get the service object and call methods such as
     * addListener on it directly.
     */
    public class LocalBinder extends Binder {
        public FileTransferService getServerInstance() {
            return FileTransferService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Replaces the current listener for that direction, so a second registration overwrites the
     * first rather than adding to it.
     */
    public void addListener(FileTranserCancelEvents listener, boolean isDownload) {
        if (isDownload)
            downloadListener = listener;
        else
            uploadListener = listener;
    }

    /**
     * Set from the SEND_RADIO_ID action, and it becomes 0 when the extra is absent.
     */
    public static int connectedRadioID;

    /**
     * Set to true by the PhoneRebooted worker once it has cleared the logs, and consumed by the
     * next RadioConnected action.
     */
    private boolean unityAppRebooted = false;

    /**
     * Builds a fresh UDPListener on port 4004 on a new thread and gives it the listeners that
     * CloseServer saved in the static list. ReloadServer calls CloseServer first and this one a
     * second later, so the listeners carry over to the new server.
     */
    static void ReInitServer() {
        Thread r = new Thread() {
            @Override
            public void run() {
                Log.d("TestUDP", "StartReinitingServer");
                server = new UDPListener(4004);
                // The listeners are added before start so that the first packets the new server
                // handles already reach them.
                server.listeners.addAll(listeners);
                server.start();
                Log.d("TestUDP", "EndedServer");
            }
        };
        r.start();
    }

    /**
     * Dereferences server, so it needs a live server; the ReloadServer caller checks for null
     * first.
     */
    void CloseServer() {
        // keep the registered listeners so a re-created server can take them over
        listeners = server.listeners;
        server.stop();
        // After this, static code that reads server sees null until ReInitServer assigns the new
        // listener.
        server = null;
        Log.d("TestUDP", "Closed server");
    }

    /**
     * The order matters: the listener is started before ReceivedMessageController, which takes it
     * as an argument, and the processors and notification handlers exist before StartQueue,
     * because the queue thread and the onStartCommand branches use them.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("TestManualDisconnect", "Starting file transfer service");
        Instance = this;
        mContext = this;
        soundManager = new SoundManager(this);
        logFilePath = this.getFilesDir() + File.pathSeparator + "Log.txt";
        server = new UDPListener(4004);
        server.start();
        controller = new ReceivedMessageController(server);
        serverContactsMessagesController = new SIPMessageController();
        queueProcessor = new QueueProcessor();
        dataQueueProcessor = new DataQueueProcessor();
        responseListenerController = new ResponseListenerController();
        jsonObjectsDataContainer = new JsonObjectsDataContainer(logFilePath);
        serviceNotifications = new ServiceNotificationHandler(this);
        receiveNotifications = new ReceiveNotificationHandler(this);
        serverNotifications = new SendNotificationHandler(this);
        // The queue thread starts at once but blocks while radioDisconected is true, until a
        // RadioConnected intent clears it and notifies.
        StartQueue();
        serviceIsRunning = true;
        // Puts the service in the foreground and registers the RESPONSE receiver that listens to
        // the upload and download intent services.
        startServiceWithNotification();
        Log.d("TestUDP", "FileService created");
    }

    public void TestUnregister(int serverID, int cai) {
        serverContactsMessagesController.UnregisterRadio(serverID, cai);
    }

    public static UDPListener server;

    /**
     * Direct radio transfers in progress; StartSendFile and CancelTransfer add and remove under
     * synchronized(Tasks), and the queue thread starts a new file only while this list and the
     * server's not-delivered list are both empty.
     */
    public static final List<TaskInfoContainer> Tasks = new ArrayList<>();
    public static List<Integer> linkedListProcessedID = new LinkedList<>();
    public static List<Integer> linkedListSentID = new LinkedList<>();

    /**
     * Sender-cancelled IDs; StartSendFile, SendAttachMessageToServer and the SendAttachMessage
     * action skip any ID found here, so an item cancelled while it waits in the queue never
     * starts.
     */
    public static ArrayList<Integer> cancelledId = new ArrayList<>();

    public static boolean serviceIsRunning = true;

    public static String lastSentFilePath = null, lastDownloadPath = null;

    /**
     * A null intent or action does nothing. START_STICKY asks Android to recreate the service if
     * it is killed, and a recreated service may get a null intent here.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();
            Log.d("TestUDP", "Received intent on startCommand " + action);
            if (action.equals("CancelByClient")) {
                // GetIDByClientValue(true) finds the ID of the incoming task, and the address is
                // looked up again by that ID when the cancel is sent.
                TaskInfoContainer currentTaskInfoContainer = TaskInfoContainer.GetTaskByID(TaskInfoContainer.GetIDByClientValue(true));
                if (currentTaskInfoContainer != null) {
                    SendCancelMessage(true, TaskInfoContainer.GetIDByClientValue(true), TaskInfoContainer.GetTaskByID(TaskInfoContainer.GetIDByClientValue(true)).address);
                    if (downloadListener != null) {
                        downloadListener.TransferCancelled(true);
                        downloadListener = null;
                    } else
                        Log.d("TestUDP", "No listener");
                } else {
                    // With no direct radio download running, the cancel goes to the server-side
                    // transfer found by an upload value of false, that is a download.
                    NotDeliveredFileTransferMessage notDeliveredFileTransferMessage = NotDeliveredFileTransferMessage.FindMessageByUploadValue(false);
                    if (notDeliveredFileTransferMessage != null) {
                        serverContactsMessagesController.dataSessionController.CancelDownloadDataTransfer(notDeliveredFileTransferMessage);
                    }
                }
            } else if (action.equals("CancelBySender")) {
                // An ID of 0 means the extra was missing, and the else branch below only logs it.
                int ID = intent.getIntExtra("ID", 0);
                // The IDs are joined without separators and are used only in the log line.
                StringBuilder ids = new StringBuilder();
                for (int i = 0; i < Tasks.size(); i++)
                    ids.append(Tasks.get(i).m_id);
                Log.d("TestCancel", "CancelbySender Invoke!!! task count : " + Tasks.size() + " server tasks = " + serverContactsMessagesController.notDeliveredFileTransferMessages.size() + " " + ID + " " + ids.toString());
                // The checks run in order: an active radio task, then a server-side upload, then
                // an item still in the queue. In every case the ID is added to cancelledId, so a
                // later attempt to start it is skipped.
                if (ID != 0) {
                    TaskInfoContainer currentTaskInfoContainer = TaskInfoContainer.GetTaskByID(ID);
                    NotDeliveredFileTransferMessage notDeliveredFileTransferMessage = NotDeliveredFileTransferMessage.FindMessageByChatID(ID);
                    if (currentTaskInfoContainer != null) {
                        Log.d("TestCancel", "GetTaskByID(ID) != null");
                        SendCancelMessage(false, ID, currentTaskInfoContainer.address);
                        if (uploadListener != null) {
                            uploadListener.TransferCancelled(false);
                            uploadListener = null;
                        }
                    } else if (notDeliveredFileTransferMessage != null) {
                        Log.d("TestCancel", "NotDeliveredFileTransferMessage.FindMessageByID(ID) != null");
                        serverContactsMessagesController.dataSessionController.CancelUploadDataTransfer(notDeliveredFileTransferMessage);
                    } else {
                        // the transfer has not started yet, so it only has to leave the queue
                        Log.d("TestCancel", "RemoveMessageFromQueue");
                        RemoveMessageFromQueue(ID);
                        // The byte counter is reset so that the send notification for the next
                        // file starts from zero.
                        serverNotifications.sendBytes = 0;
                        serverNotifications.ErrorNotification("Cancelled by sender", false);
                        // Wakes the queue thread so it checks the queues again now that the
                        // cancelled item is gone.
                        Instance.NotifyWaitor();
                    }
                    cancelledId.add(ID);
                } else {
                    Log.d("TestCancel", "ID = 0");
                }
            } else if (action.equals("OpenReceivedFile")) {
                // The ACTION_CLOSE_SYSTEM_DIALOGS broadcast collapses the notification shade
                // before the viewer opens.
                Intent it = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                mContext.sendBroadcast(it);
                // StartDownloadIntentService sets currentFilePath to the Downloads directory plus
                // the received file name.
                OpenFileDirectory(receiveNotifications.currentFilePath);
            } else if (action.equals("OpenSentFile")) {
                Log.d("OPEN SENDED FILE WITH", " OPEN FROM PUSH WITH PATH = " + lastSentFilePath);
                Intent it = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                mContext.sendBroadcast(it);
                if (lastSentFilePath != null)
                    OpenFileDirectory(lastSentFilePath);
            } else if (action.equals("SendNewFile")) {
                Log.d("TestUDP", "Received intent with send new file");
                // The intent is wrapped with the command RadioFile, and its UID becomes the
                // message ID that RemoveMessageFromQueue matches.
                AddFileToQueue(new DataTransferMessage(intent, "RadioFile", intent.getIntExtra("UID", 0)));
                // The thread is woken here only when nothing is in flight; otherwise the file
                // stays queued until a later NotifyWaitor call.
                if (serverContactsMessagesController.notDeliveredFileTransferMessages.size() == 0 && Tasks.size() == 0)
                    NotifyWaitor();
            } else if (action.equals(Constants.SET_APP_FOCUS)) {
                // The log replay runs only on the first focus action in the life of this service
                // object, because firstEnter is never set back to true.
                if (firstEnter) {
                    firstEnter = false;
                    try {
                        // re-send cancel messages for transfers that were interrupted by a disconnect
                        JsonObjectsDataContainer.ChatMessageContainer logs = jsonObjectsDataContainer.ParseLog();
                        Log.d("TestManualDisconnect", "InsideApp + messages in log = " + logs.messages.size());
                        for (JsonDataForLogs data : logs.messages) {
                            // Only entries flagged as disconnected that carry one of these three
                            // status texts are announced again; DestroyService is the code here
                            // that writes exactly these texts and sets disconnected to true.
                            if ((data.fileStatus.equals("An unknown network error has occurred") || data.fileStatus.equals("Cancelled by recipient") || data.fileStatus.equals("Cancelled by sender")) && data.disconnected) {
                                jsonObjectsDataContainer.ModifyJsonData(data.requestId, data);
                                // Resolved before the thread starts, so an UnknownHostException
                                // ends the whole loop and later log entries are not announced.
                                InetAddress addr = InetAddress.getByName(data.address);
                                Thread r = new Thread() {
                                    @Override
                                    public void run() {
                                        String id = data.requestId;
                                        // An empty request ID is replaced by "0" so that
                                        // Long.parseLong does not throw NumberFormatException.
                                        if (id.isEmpty())
                                            id = "0";
                                        RTPHeader header = UDPMessageCreator.CreateRTPHeader(0, 1, MessageTypes.Cancel, 0, 0, Long.parseLong(id));
                                        byte[] packet = UDPMessageCreator.CreatePacket(header);
                                        byte[] temp = data.fileStatus.getBytes();
                                        // The packet layout is the RTP cancel header, one byte set
                                        // to 1 (the value SendCancelMessage writes when client is
                                        // true), then the status text in the platform default
                                        // charset.
                                        ByteBuffer message = ByteBuffer.allocate(packet.length + 1 + temp.length);
                                        message.put(packet);
                                        message.put((byte) 1);
                                        message.put(temp);
                                        // The cancel goes out five times, five seconds apart, so
                                        // one entry takes about 25 seconds, and it leaves the log
                                        // only after the last send.
                                        for (int i = 0; i < 5; i++) {
                                            Log.d("TestManualDisconnect", "Sending Cancelling message");
                                            SendMessageTask task = new SendMessageTask();
                                            task.execute(new SendMessageTaskData(message.array(), addr));
                                            try {
                                                Thread.sleep(5000);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        jsonObjectsDataContainer.RemoveFromLog(id);
                                    }
                                };
                                r.start();
                            }
                        }
                    } catch (JSONException | UnknownHostException e) {
                        Log.d("TestManualDisconnect", "Error on sending message = " + e.getMessage());
                    }

                }
                Log.d("TestManualDisconnect", "Inside app focus message");
                // Boolean.parseBoolean gives true only for "true" in any case, so a missing or
                // different FOCUS extra means the app is out of focus.
                String value = intent.getStringExtra("FOCUS");
                try {
                    OnUnityApplicationFocusChange(Boolean.parseBoolean(value));
                } catch (Exception e) {
                    // a failed focus update is ignored
                }
            } else if (action.equals("DeleteFromLog")) {
                String reqID = intent.getStringExtra("requestID");
                // Removes every entry whose requestId matches, not just the first; a null
                // requestID matches nothing, because equals(null) is false.
                if (jsonObjectsDataContainer.getTransferLogsSize() > 0) {
                    Iterator<JsonDataForLogs> iter = JsonObjectsDataContainer.transferLogs.iterator();

                    while (iter.hasNext()) {
                        JsonDataForLogs next = iter.next();
                        if (next.requestId.equals(reqID)) {
                            iter.remove();
                        }
                    }
                }
            } else if (action.equals(Constants.NOTIFICATION_FLAG_DISCONNECT_PAN)) {
                Log.d("TestManualDisconnect", "action.equals(Constants.NOTIFICATION_FLAG_DISCONNECT_PAN)");
                // DestroyService ends by killing the process, so nothing after it in this call
                // runs.
                DestroyService();
            } else if (action.equals("ManualDisconnect")) {
                // The counter lets only the first ManualDisconnect start DestroyService;
                // DestroyService resets it to 0.
                if (manualDisconnectCount < 1) {
                    // This flag decides whether DestroyService writes "Cancelled by" texts or the
                    // network error text into the log.
                    disconnectFromUnity = intent.getBooleanExtra("FromUnity", false);
                    manualDisconnectCount++;
                    Log.d("TestManualDisconnect", "action.equals(\"ManualDisconnect\")");
                    DestroyService();
                }
            } else if (action.equals("RadioDisconnected")) {
                Log.d("TestManualDisconnect", "Radio is disconnected");
                // Only the flag changes: transfers already running are not cancelled, but the
                // queue thread waits at its next check.
                radioDisconected = true;
            } else if (action.equals("ACTION_DISCONNECT_BLUETOOTH_UNITY_CLIENT")) {
                TerminateAllSessions();
            } else if (action.equals("ClearChatHistory")) {
                ClearCachedChatMessages(intent.getIntExtra("chatID", 0));
            } else if (action.equals("ReloadServer")) {
                // Runs on a worker thread so that the pauses of 10 ms and 1 s do not block
                // onStartCommand on the main thread.
                Thread r = new Thread() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (server != null)
                            CloseServer();
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        ReInitServer();
                    }
                };
                r.start();
            } else if (action.equals("RadioConnected")) {
                if (radioDisconected) {
                    Log.d("TestUDP", "Radio reconnected");
                    radioDisconected = false;
                }
                // Releases every thread parked in waiters, once the flag they wait on is clear.
                // Each object is notified under its own lock and then removed from the list.
                if (waiters.size() > 0) {
                    Log.d("TestTransport", " Radio connected in");
                    ListIterator iter = waiters.listIterator();
                    while (iter.hasNext()) {
                        Object o = iter.next();
                        synchronized (o) {
                            o.notify();
                            iter.remove();
                        }
                    }

                }
                Log.d("FileTransferQueue", "In radio connected intent");
                // Items saved by StopAllTransfers go back into the queues before NotifyWaitor
                // wakes the thread to process them.
                ResolveSavedDTMessages();
                NotifyWaitor();
                // Both branches set focus to true first, because CreateMessagesFromLog sends
                // nothing while isUnityAppFocus is false.
                if (unityAppClosed) {
                    unityAppClosed = false;
                    OnUnityApplicationFocusChange(true);
                    CreateMessagesFromLog();
                }
                if (unityAppRebooted) {
                    OnUnityApplicationFocusChange(true);
                    CreateMessagesFromLog();
                    unityAppRebooted = false;
                }

            } else if (action.equals("SEND_RADIO_ID")) {
                connectedRadioID = intent.getIntExtra("ConnectedRadioID", 0);
            } else if (action.equals(BluetoothUnityPlayerActivity.CHECK_RECIEVED_MESSAGES)) {
                CheckReceivedMessages();
            } else if (action.equals(BluetoothUnityPlayerActivity.NEED_DELETE_TEMPORARY_MESSAGES)) {
                jsonObjectsDataContainer.ClearTransferLogs();
            } else if (action.equals(ACTION_CLOSE_BLUETOOTH_UNITY_CLIENT)) {
                Log.d("TestUDP", "Unity Closed!");
                unityAppClosed = true;
                // A close from the front end stops the service only when the radio is disconnected
                // and Preferences reports no connection attempt in progress.
                if (radioDisconected && !Preferences.Get_Current_Connecting(getApplicationContext()))
                    DestroyService();
            } else if (action.equals("StopAllTransfers")) {
                // Running transfers are cancelled first, then whatever is still queued is stored
                // in preferences; ResolveSavedDTMessages puts it back on the next RadioConnected.
                TerminateAllSessions();
                SaveQueuedMessagesToJson();
                DestroyActivity();
            } else if (action.equals("PhoneRebooted")) {
                Log.d("TestUDP", "Inside phoneRebooted action");
                try {
                    JsonObjectsDataContainer.ChatMessageContainer chatMessageContainer = jsonObjectsDataContainer.ParseLog();
                    Log.d("TestUDP", "Parsed log " + (chatMessageContainer == null) + " " + chatMessageContainer.messages.size());
                    Thread r = new Thread() {
                        @Override
                        public void run() {
                            // transfers still waiting for a response before the reboot are marked as failed
                            for (JsonDataForLogs data : chatMessageContainer.messages) {
                                Log.d("TestReboot", "data id + data isprogress = " + data.m_chatId + " " + data.isInProcess + " " + data.fileStatus);
                                // Only entries still in progress whose status is "Waiting for
                                // response" are rewritten as failed and announced to the peer.
                                if (data.isInProcess && data.fileStatus.equals("Waiting for response")) {
                                    data.fileStatus = "An unknown network error has occurred";
                                    data.isInProcess = false;
                                    data.m_date = System.currentTimeMillis();
                                    data.isError = true;
                                    jsonObjectsDataContainer.AddJsonDataToList(data);
                                    // Up to eight cancel packets, five seconds apart; an attempt
                                    // made while radioDisconected is true is skipped without the
                                    // sleep.
                                    for (int i = 0; i < 8; i++) {
                                        Log.d("TestUDP", "Sending cancelling after reboot");
                                        RTPHeader header = UDPMessageCreator.CreateRTPHeader(0, 1, MessageTypes.Cancel, 0, 0, Long.parseLong(data.requestId));
                                        byte[] packet = UDPMessageCreator.CreatePacket(header);
                                        byte[] temp = "An unknown network error has occurred.".getBytes();
                                        ByteBuffer message = ByteBuffer.allocate(packet.length + 1 + temp.length);
                                        message.put(packet);
                                        message.put((byte) 1);
                                        message.put(temp);
                                        if (!radioDisconected)
                                            try {
                                                // The peer address is built from the chat ID as
                                                // radio ID and the stored CAI, in the same way as
                                                // for direct transfers.
                                                InetAddress addr = GetAccessuarByRadioID(data.m_chatId, data.CAI);
                                                Log.d("TestUDP", String.valueOf(addr));
                                                DatagramPacket datagramPacket = new DatagramPacket(message.array(), message.array().length, addr, 4004);
                                                server.Send(datagramPacket);
                                                Thread.sleep(5000);
                                            } catch (InterruptedException e) {
                                                Log.d("TestUDP", e.getMessage());
                                            }
                                    }
                                }

                            }
                            // The file and the in-memory logs are cleared only after all entries
                            // have been handled, and the flag then tells the next RadioConnected
                            // to replay the log.
                            JsonObjectsDataContainer.ClearLogFile();
                            jsonObjectsDataContainer.ClearTransferLogs();
                            unityAppRebooted = true;
                        }
                    };
                    r.start();

                } catch (JSONException e) {
                    Log.d("TestUDP", e.getMessage());
                }
            } else if (action.equals("SendServerMessage")) {
                // Server messages go into their own queue, which the thread serves before files,
                // and they wake it at once.
                AddMessageToQueue(new DataTransferMessage(intent, "ServerMessage", 0));
            } else if (action.equals("OpenTextMessage")) {
                HashMap<String, String> values = new HashMap<>();
                values.put("RADIO", intent.getStringExtra("Radio"));
                values.put("MESSAGE", intent.getStringExtra("Message"));
                // The broadcast reaches a front end that is already running, while the pending
                // intent below also starts or brings up the activity with the same radio and
                // message.
                Broadcaster.SendBroadcastCommand(getApplicationContext(),
                        NotificationUtilites.NOTIFICATION_FLAG_CLICK_ON_RECIEVE_NEW_MESSAGE, values);

                Intent startApp = new Intent(getApplicationContext(), BluetoothUnityPlayerActivity.class);
                startApp.setAction(action);
                startApp.putExtra("RADIO", intent.getStringExtra("Radio"));
                startApp.putExtra("MESSAGE", intent.getStringExtra("Message"));
                // FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent with
                // request code 0, so the activity gets the newest message.
                PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, startApp, PendingIntent.FLAG_UPDATE_CURRENT);
                try {
                    pendingIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }

            } else if (action.equals("Register")) {
                Log.d("TESTTESTTEST", "GOT REGISTER IN FILE TRANSFER");
                String username = intent.getStringExtra("username");
                String password = intent.getStringExtra("password");

                serverContactsMessagesController.SendRegistrationMessage(username, password, intent.getIntExtra("serverid", 0), intent.getIntExtra("cai", 0));
            } else if (action.equals("Unregister")) {
                serverContactsMessagesController.UnregisterRadio(intent.getIntExtra("id", 0), intent.getIntExtra("cai", 0));
            } else if (action.equals("ForceUnregister")) {
                serverContactsMessagesController.ForceUnregister(intent.getIntExtra("id", 0), intent.getIntExtra("cai", 0));
            } else if (action.equals("ForceUnregisterFromPush")) {
                serverContactsMessagesController.ForceUnregisterFromPush(intent.getIntExtra("id", 0), intent.getIntExtra("cai", 0));
            } else if (action.equals("CheckForRegister")) {
                serverContactsMessagesController.SendRegistrationMessage("?", "", intent.getIntExtra("id", 0), intent.getIntExtra("cai", 0));
            } else if (action.equals("SendEventToServer")) {
                int eventType = intent.getIntExtra("type", 0);
                // A new type-12 event marks the previous type-12 callback done before it is
                // replaced below.
                if (currentSendEventMessageCallback != null) {
                    if (eventType == 12) {
                        currentSendEventMessageCallback.done = true;
                    }
                }
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // The payload is the rendered SIP header, then the sequence ID as a varint, then
                // the rendered event message.
                stream.write(new SIPHeader(false, true, true, false, true).Render());
                final int top = 1000000;
                // nextInt(top) gives a sequence ID from 0 to 999999.
                int sequenceID = new Random().nextInt(top);
                ConvertSIPData.WriteVarInt(stream, sequenceID);
                int ID = intent.getIntExtra("ID", 0);
                String name = intent.getStringExtra("name");
                String parameter = intent.getStringExtra("parameter");
                // A null name or parameter becomes an empty string, so KeyStruct always gets
                // non-null strings.
                if (name == null)
                    name = "";
                if (parameter == null)
                    parameter = "";
                Log.d("TESTEVENT", "Received send event to server in service " + ID + " " + eventType + " " + name + " " + parameter);
                KeyStruct k = new KeyStruct(ID, eventType, name, parameter);
                SIPEventMessage msg = new SIPEventMessage(18);
                msg.requestID = SIPMessageController.GetCurrentRequestID();
                // The message's own eventType is fixed at 1; the type from the intent travels
                // inside the KeyStruct.
                msg.eventType = 1;
                msg.keys.add(k);
                // Server addressing defaults the first address byte differently from radio
                // addressing, so the two lookups are not interchangeable.
                InetAddress addr = GetServerAccessuarByRadioID(intent.getIntExtra("ServerID", 0), intent.getIntExtra("cai", 0));
                try {
                    stream.write(msg.Render());
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The response message is built from the finished stream, and only type-12
                // messages are kept in currentSendEventMessageCallback.
                SIPResponseEventMessage message = new SIPResponseEventMessage(stream.toByteArray(), 60000, addr, sequenceID, ID, eventType == 12);
                if (eventType == 12) {
                    currentSendEventMessageCallback = message;
                }
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else if (action.equals("SendAttachMessage")) {
                int reqID = intent.getIntExtra("reqID", 0);
                Log.d("TestAttachMessage", "SendAttachMessage in service " + reqID);
                // A reqID of 0 counts as missing, so neither that nor an ID that is already
                // cancelled reaches the queue.
                if (reqID != 0 && !cancelledId.contains(reqID)) {
                    AddFileToQueue(new DataTransferMessage(intent, "ServerFile", reqID));
                    if (serverContactsMessagesController.notDeliveredFileTransferMessages.size() == 0 && Tasks.size() == 0)
                        NotifyWaitor();
                } else
                    Log.d("TestAttachMessage", "SendAttachMessage in service allready cancelled");
            } else if (action.equals("ChangeConfig")) {
                // An extra that is missing or 0 falls back to the default, so timeout 0 becomes
                // 5000 and size 0 becomes 512; negative values are kept as given.
                CurrentConfig.timeout = intent.getIntExtra("timeout", 5000);
                if (CurrentConfig.timeout == 0)
                    CurrentConfig.timeout = 5000;
                CurrentConfig.size = intent.getIntExtra("size", 512);
                if (CurrentConfig.size == 0)
                    CurrentConfig.size = 512;
                CurrentConfig.delay = intent.getIntExtra("delay", 3000);
                if (CurrentConfig.delay == 0)
                    CurrentConfig.delay = 3000;
                CurrentConfig.threshold = intent.getIntExtra("threshold", 5);
                if (CurrentConfig.threshold == 0)
                    CurrentConfig.threshold = 5;
            } else if (action.equals("PlayMessageAudio")) {
                soundManager.PlayMessage();
            } else if (action.equals("PauseMessageAudio")) {
                soundManager.StopMessage();
            }
        }
        return START_STICKY;
    }

    /**
     * Copies of the lists are iterated because CancelTransfer removes the task from Tasks while
     * the loop is running. Tasks that are not in progress are left alone, and the cancel text
     * depends on m_client, which gives either "Cancelled by client" or "Cancelled by sender".
     */
    public void TerminateAllSessions() {
        for (TaskInfoContainer task : new ArrayList<>(Tasks))
            if (task.jsonData.isInProcess)
                CancelTransfer(task.m_client, task.m_id, "Cancelled by " + (task.m_client ? "client" : "sender"), false);
        for (NotDeliveredFileTransferMessage msg : new ArrayList<>(serverContactsMessagesController.notDeliveredFileTransferMessages)) {
            if (msg.data.isInProcess) {
                if (!msg.upload)
                    serverContactsMessagesController.dataSessionController.CancelDownloadDataTransfer(msg);
                else
                    serverContactsMessagesController.dataSessionController.CancelUploadDataTransfer(msg);
            }
        }
    }

    /**
     * If building the notification or registering the receiver throws, the exception is only
     * logged, and registration is skipped when the failure happens first.
     */
    public void startServiceWithNotification() {
        try {
            Notification notification = serviceNotifications.CreateServiceNotification("No file history yet", "Transfer History", "service", Icons.Service, Constants.SERVICE_COLOR);
            if (notification != null)
                startForeground(serviceNotifications.NOTIFICATION_ID, notification);
            else
                Log.d("TestUDP", "notification is null");
            mMyBroadcastReceiver = new MyBroadcastReceiver();
            IntentFilter filter = new IntentFilter("RESPONSE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Only the app's own intent services send RESPONSE, so other apps are kept out.
            Broadcaster.RegisterReceiver(this, mMyBroadcastReceiver, filter);
        } catch (Exception e) {
            Log.d("TestUDP", e.getMessage());
        }
    }

    MyBroadcastReceiver mMyBroadcastReceiver;


    /**
     * Reacts to status broadcasts from the upload and download intent services, and cancels only
     * on an exact status string, for an ID still in Tasks, while no CancelTransfer call is
     * running.
     */
    public class MyBroadcastReceiver extends BroadcastReceiver {

        public MyBroadcastReceiver() {
        }


        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("EXTRA_OUT_DOWNLOAD")) {
                Log.d("TestUDP", "Got response from download intent service with " + intent.getStringExtra("EXTRA_OUT_DOWNLOAD"));
                // The closing check stops this receiver from cancelling a transfer again while
                // CancelTransfer is already tearing it down.
                if (intent.getStringExtra("EXTRA_OUT_DOWNLOAD").equals("Stopped file receiving!") && TaskInfoContainer.containsID(intent.getIntExtra("ID", 0)) && !closing)
                    CancelTransfer(true, intent.getIntExtra("ID", 0), "Cancelled by recipient", false);

            } else if (intent.hasExtra("EXTRA_OUT_UPLOAD")) {
                if (TaskInfoContainer.containsID(intent.getIntExtra("ID", 0))) {
                    Log.d("TestUDP", "Got response from upload intent service with " + intent.getStringExtra("EXTRA_OUT_UPLOAD"));
                    if (intent.getStringExtra("EXTRA_OUT_UPLOAD").equals("File canceled by sender!") && !closing) {
                        Log.d("TestUDP", "CANCELED FROM SERVER WITH ID = " + intent.getIntExtra("ID", 0));
                        CancelTransfer(false, intent.getIntExtra("ID", 0), "Cancelled by sender", false);
                    }
                }
            }
        }
    }


    /**
     * Starts a file transfer through the server controller and shows a send notification whose
     * Cancel action sends CancelBySender back to this service.
     */
    public void SendAttachMessageToServer(String filePath, int radioID, int CAI, int reqID) {
        Log.d("TestAttachMessage", "SendAttachMessage in func " + reqID);
        if (!cancelledId.contains(reqID)) {
            serverContactsMessagesController.SendFileTransferMessage(filePath, radioID, CAI, reqID);
            serverNotifications.updating = true;
            serverNotifications.currentFileName = new File(filePath).getName();
            serverNotifications.CreateSendNotification("Sending", new File(filePath).getName(), "progress", Icons.UploadAnim, Constants.TEMPNOTIFICATION_COLOR, new NotificationsHandler.NotificationAction(0, "Cancel", serverNotifications.CreatePendingIntentForNotification("CancelBySender")));
        } else
            Log.d("TestAttachMessage", "Message allready cancelled");
    }

    /**
     * Loads the whole file into fileBytes, records a TaskInfoContainer, then starts
     * FileUploadIntentService with task StartUpload. The task is added before the intent service
     * starts, so lookups by ID from the upload side find it.
     */
    public void StartSendFile(String filePath, int radio_ID, int ID, int CAI) throws UnknownHostException {
        if (!cancelledId.contains(ID)) {
            Log.d("TestUDP", "StartSendFile with id = " + ID + " radioID = " + radio_ID + " cai = " + CAI);
            serverNotifications.currentFilePath = filePath;
            try {
                fileToSend = new File(filePath);
                RandomAccessFile f = new RandomAccessFile(fileToSend, "r");
                // The length is cast to int, which limits a send to files that fit in one Java
                // array.
                fileBytes = new byte[(int) f.length()];
                f.readFully(fileBytes);
            } catch (IOException e) {
                Log.d("TestUDP", e.getMessage());
                // nothing to send: the queue thread goes on to the next file
                NotifyWaitor();
                return;
            }
            synchronized (Tasks) {
                // The peer address comes from GetAccessuarByRadioID, so the radio ID and CAI
                // decide where every chunk and cancel for this ID goes.
                TaskInfoContainer task = new TaskInfoContainer(ID, false, fileToSend.getName(), (int) fileToSend.length(), GetAccessuarByRadioID(radio_ID, CAI), filePath, CAI);
                // Gives a chat text such as File: "a.txt" followed by the size string from
                // GetStringSizeLengthFile.
                task.jsonData.setChatMessageText(String.format("File: \"%s\", %s", fileToSend.getName(), DataSessionController.GetStringSizeLengthFile(fileBytes.length)));
                Tasks.add(task);
                Log.d("TestCancel", "Radio id is " + String.valueOf(radio_ID) + " receiver IP = " + task.address.toString());
            }
            Intent it = new Intent(this, FileUploadIntentService.class);
            it = it.putExtra("filePath", fileToSend.getAbsolutePath())
                    .putExtra("ID", ID)
                    .putExtra("task", "StartUpload");
            startService(it);
        }

    }

    /**
     * Objects whose threads wait on their own monitors; a RadioConnected action notifies each one
     * once and empties the list.
     */
    public static ArrayList<Object> waiters = new ArrayList<>();

    /**
     * Bundles a byte array, its offset and a task ID with a new ReceiveDataTask.
     */
    public static class DataRequest {
        public byte[] data;
        public int offset;
        public ReceiveDataTask task;
        public int taskID;

        public DataRequest(byte[] dataToSend, int localOffset, int id) {
            data = dataToSend;
            offset = localOffset;
            task = new ReceiveDataTask();
            taskID = id;
        }
    }

    /**
     * One outgoing packet with its send task, transfer ID and recipient; ResendLostPackets puts
     * these into queueProcessor.myQueue.
     */
    public static class TaskRequest {
        public byte[] sendDataBytes;
        public SendMessageTask messageTask;
        public int taskID;
        public InetAddress recipient;

        public TaskRequest(byte[] dataToSend, SendMessageTask task, int id, InetAddress addr) {
            sendDataBytes = dataToSend;
            messageTask = task;
            taskID = id;
            recipient = addr;
        }
    }


    /**
     * Chunk length used by ResendLostPackets; the ChangeConfig action sets CurrentConfig.size, not
     * this field.
     */
    public static int chunkSize = 512;

    /**
     * Rebuilds the chunk that starts at byte offset of fileBytes and queues it again as message
     * type 125, cut at chunkSize. Example with chunk size 512 and a 1300-byte file: offset
     * 512 gives bytes 512 to 1023, and offset 1024 gives the last 276 bytes, 1024 to 1299. A chunk
     * that ends exactly at the end of the file (length 1536, offset 1024) takes the full-size
     * branch.
     */
    public static void ResendLostPackets(int offset, int id) {
        ByteBuffer data;
        // the last chunk of the file may be shorter than a full packet
        if (fileBytes.length - (offset + chunkSize) < 0) {
            data = ByteBuffer.allocate(fileBytes.length - offset);
            data.put(Arrays.copyOfRange(fileBytes, offset, fileBytes.length));
        } else {
            data = ByteBuffer.allocate(chunkSize);
            data.put(Arrays.copyOfRange(fileBytes, offset, chunkSize + offset));
        }
        // The header carries the chunk's byte offset and the transfer ID.
        RTPHeader header = UDPMessageCreator.CreateRTPHeader(0, 1, MessageTypes.Data, 0, offset, id);
        byte[] packet = UDPMessageCreator.CreatePacket(header);
        ByteBuffer message = ByteBuffer.allocate(data.capacity() + packet.length);
        message.put(packet);
        message.put(data.array());
        SendMessageTask task = new SendMessageTask();
        // GetTaskByID(id) must find the task, or reading address throws; the packet is queued for
        // queueProcessor rather than sent here.
        TaskRequest request = new TaskRequest(message.array(), task, id, TaskInfoContainer.GetTaskByID(id).address);
        queueProcessor.myQueue.add(request);
    }

    /**
     * Builds the cancel packet as the RTP header plus one byte, 1 when the client side cancels and
     * 0 otherwise, and hands it to a CreateResponseHandlerTask that expects an Acknowledge. The
     * execute call is posted to the main looper, so the task starts from the main thread even
     * though the packet is built on a worker thread.
     */
    public static void SendCancelMessage(final boolean client, final int id, final InetAddress address) {
        Thread r = new Thread() {
            @Override
            public void run() {
                Log.d("TestUDP", "ID in cancel message = " + id);
                RTPHeader header = UDPMessageCreator.CreateRTPHeader(0, 1, MessageTypes.Cancel, 0, 0, id);
                byte[] packet = UDPMessageCreator.CreatePacket(header);
                final ByteBuffer dataMessage = ByteBuffer.allocate(packet.length + 1);
                dataMessage.put(packet);
                if (client)
                    dataMessage.put((byte) 1);
                else
                    dataMessage.put((byte) 0);
                // Double-brace initialisation creates an anonymous ArrayList subclass that holds
                // only Acknowledge.
                final ArrayList<Integer> messageTypesToRespond = new ArrayList<Integer>() {{
                    add(MessageTypes.Acknowledge);
                }};
                final CreateResponseHandlerTask responseTaskResend = new CreateResponseHandlerTask();
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        responseTaskResend.execute(new ResponseHandlerDataClass(dataMessage.array(), id, messageTypesToRespond, CurrentConfig.timeout, address, 800));
                    }
                });
            }
        };
        r.start();
    }

    public static QueueProcessor queueProcessor;
    public static DataQueueProcessor dataQueueProcessor;

    public static ResponseListenerController responseListenerController;
    public static SIPResponseEventMessage currentSendEventMessageCallback;

    // the address is the CAI byte followed by the 24-bit radio id
    public static InetAddress GetAccessuarByRadioID(int id, int CAI) {
        byte[] ipAddress = new byte[4];
        ipAddress[0] = (byte) (CAI == 0 ? 14 : CAI);
        ipAddress[1] = (byte) (id >> 16 & 0xFF);
        ipAddress[2] = (byte) (id >> 8 & 0xFF);
        ipAddress[3] = (byte) (id & 0xFF);
        InetAddress addr1 = null;
        try {
            addr1 = InetAddress.getByAddress(ipAddress);
        } catch (UnknownHostException e) {
            Log.d("CAITEST", "Got Error getting adress" + e.getMessage());
        }
        return addr1;
    }

    /**
     * Same byte layout as GetAccessuarByRadioID, but a CAI of 0 becomes 12, so id 5 gives
     * 12.0.0.5.
     */
    public static InetAddress GetServerAccessuarByRadioID(int id, int CAI) {
        byte[] ipAddress = new byte[4];
        ipAddress[0] = (byte) (CAI == 0 ? 12 : CAI);
        ipAddress[1] = (byte) (id >> 16 & 0xFF);
        ipAddress[2] = (byte) (id >> 8 & 0xFF);
        ipAddress[3] = (byte) (id & 0xFF);
        InetAddress addr = null;
        try {
            addr = InetAddress.getByAddress(ipAddress);
        } catch (UnknownHostException e) {
            Log.d("CAITEST", "Got Error getting adress" + e.getMessage());
        }
        return addr;
    }

    public static File fileToSend;

    /**
     * Asks the front end to quit through a broadcast; the service itself keeps running.
     */
    public void DestroyActivity() {
        Broadcaster.SendBroadcastCommand(getApplicationContext(), "SendCustomUnityMessage", "QuitAppWindow", "QuitApplication");
    }

    /**
     * Sets closing so the RESPONSE receiver ignores echoes, and stops the matching response
     * handlers. If the task still exists, it then clears the outgoing or incoming chunk queue,
     * shows the error notification, tells the front end when it is in focus, marks the log entry
     * failed, removes the task and saves the logs. Runs on the caller's thread, and the path where
     * fromReceiver is false sleeps 100 ms.
     */
    public void CancelTransfer(final boolean fromReceiver, final int ID, final String cancelMessage, boolean isOnReceiveMessage) {
        Log.d("CancelTransfer213", "incomingFromMessage = " + isOnReceiveMessage);
        closing = true;
        // The handler list is iterated under its own lock.
        synchronized (responseListenerController.currentResponseHandlers) {
            for (ResponseHandler handler : responseListenerController.currentResponseHandlers) {
                // A handler waiting for seq 800 carries the cancel itself and must still send it.
                if (handler.m_responseID == ID && handler.expected_seqNumber != 800) {
                    handler.cancelled = true;
                    handler.done = true;
                }
            }
        }
        final TaskInfoContainer container = TaskInfoContainer.GetTaskByID(ID);
        if (container != null) {
            Log.d("TestUDP", "CancelTransfer Invoke");
            if (fromReceiver) {
                // m_client true means an incoming transfer, so the download listener and the
                // received-chunk queue are used; otherwise the outgoing chunk queue is cleared.
                if (container.m_client) {
                    if (downloadListener != null) {
                        Log.d("TestUDP", "Canceling transfer on download listener");
                        downloadListener.TransferCancelled(true);
                    } else
                        Log.d("TestUDP", "download Listener = null");
                    dataQueueProcessor.myQueue.clear();
                    receiveNotifications.ErrorNotification(cancelMessage, isOnReceiveMessage);
                } else {
                    queueProcessor.myQueue.clear();
                    serverNotifications.sendBytes = 0;
                    serverNotifications.ErrorNotification(cancelMessage, isOnReceiveMessage);
                }
                if (isUnityAppFocus) {
                    // The front end gets the ID, the file name, a size string and the reason,
                    // which it uses to update the chat entry.
                    JSONObject value = new JSONObject();
                    try {
                        value.put("id", ID);
                        value.put("fileName", container.m_fileName);
                        value.put("fileLength", DataSessionController.GetStringSizeLengthFile(container.m_fileLength));
                        value.put("terminateReason", cancelMessage);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    Broadcaster.SendBroadcastCommand(mContext.getApplicationContext(), "SendUnityMessage",
                            value.toString(), BluetoothUnityPlayerActivity.ModifyChatMessageOnCancelTransfer);
                }
                container.jsonData.fileStatus = cancelMessage;
                container.jsonData.isInProcess = false;
                container.jsonData.m_date = System.currentTimeMillis();
                container.jsonData.isError = true;
                jsonObjectsDataContainer.ModifyJsonData(String.valueOf(container.m_id), container.jsonData);
            } else {
                if (!container.m_client) {
                    queueProcessor.myQueue.clear();
                    serverNotifications.sendBytes = 0;
                    serverNotifications.ErrorNotification(cancelMessage, isOnReceiveMessage);
                } else {
                    if (downloadListener != null) {
                        Log.d("TestUDP", "Canceling transfer on download listener");
                        downloadListener.TransferCancelled(false);
                    } else
                        Log.d("TestUDP", "download Listener = null");
                    receiveNotifications.ErrorNotification(cancelMessage, isOnReceiveMessage);
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (isUnityAppFocus) {
                    JSONObject value = new JSONObject();
                    try {
                        value.put("id", ID);
                        value.put("fileName", container.m_fileName);
                        value.put("terminateReason", cancelMessage);
                        // In this branch the size comes from fileToSend, the last file
                        // StartSendFile opened; if that throws, the message goes out without
                        // fileLength.
                        value.put("fileLength", DataSessionController.GetStringSizeLengthFile(fileToSend.length()));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    Broadcaster.SendBroadcastCommand(mContext.getApplicationContext(), "SendUnityMessage",
                            value.toString(), BluetoothUnityPlayerActivity.ModifyChatMessageOnCancelTransfer);
                }
                container.jsonData.fileStatus = cancelMessage;
                container.jsonData.isInProcess = false;
                container.jsonData.m_date = System.currentTimeMillis();
                container.jsonData.isError = true;
                jsonObjectsDataContainer.ModifyJsonData(String.valueOf(container.m_id), container.jsonData);
            }
            try {
                // The direction word goes into the service notification text, " from " for
                // incoming and " to " for outgoing.
                String direction = container.m_client ? " from " : " to ";
                serviceNotifications.ModifyServiceNotification(container.jsonData.m_chatId, container.m_fileName, cancelMessage, direction);
                // The removal is inside the try, so an InterruptedException from the notification
                // update leaves the task in Tasks.
                synchronized (Tasks) {
                    Tasks.remove(container);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();

            }
            JsonObjectsDataContainer.SaveLogsToFile();
        }
        // Cleared even when no task was found, so the receiver reacts to later broadcasts again.
        closing = false;
    }

    public static ReceiveNotificationHandler receiveNotifications;

    public static ServiceNotificationHandler serviceNotifications;
    public static SendNotificationHandler serverNotifications;

    /**
     * Refuses the file when free external memory is below its length, for example 10 MB offered
     * with 8 MB free: the sender then gets a NotEnoughSpace acknowledgement and the task is
     * dropped. Otherwise it starts FileDownloadIntentService with task CreateNewFile.
     */
    public void StartDownloadIntentService(final StartSessionMessage message) {
        Log.d("TestUDP", "Creating downloading intent service");
        int ID = (int) message.m_header.ssrcId;
        long memory = MemoryController.getAvailableExternalMemorySize();
        Log.d("TestUDP", "Memory size = " + memory + " ,file size = " + message.fileLength);
        if (memory < message.fileLength) {
            SendMessageTask task = new SendMessageTask();
            try {
                task.execute(new SendMessageTaskData(UDPMessageCreator.MakeSimpleAckMessage(false, ID, ErrorTypes.NotEnoughSpace), message.m_sender));
            } catch (Exception e) {
                Log.d("TestUDP", e.getMessage());
            }
            receiveNotifications.ErrorNotification("No free space", false);
            Tasks.remove(TaskInfoContainer.GetTaskByID((int) message.m_header.ssrcId));
        } else {
            // getName strips any directory parts sent by the peer, so the file always lands
            // directly in Downloads.
            String fileName = new File(message.fileName).getName();
            receiveNotifications.currentFilePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + File.separator + fileName;
            Intent it = new Intent(this, FileDownloadIntentService.class);
            it = it.putExtra("fileName", fileName)
                    .putExtra("fileLength", message.fileLength)
                    .putExtra("ID", (int) message.m_header.ssrcId)
                    .putExtra("RadioID", message.m_sender.getAddress())
                    .putExtra("offsets", message.chunkSize)
                    .putExtra("task", "CreateNewFile");
            startService(it);
        }
    }

    /**
     * When focus returns, the stored transfer log is pushed to the front end at once.
     */
    void OnUnityApplicationFocusChange(boolean inFocus) {
        Log.d("TestUDP", "UnityApplicationFocusChanged to " + inFocus);
        isUnityAppFocus = inFocus;
        if (isUnityAppFocus)
            CheckReceivedMessages();
    }

    public static boolean isUnityAppFocus = false;

    /**
     * A chatID of 0 means the extra was missing. Matching entries leave only the in-memory list;
     * the log file is not rewritten here.
     */
    public void ClearCachedChatMessages(int chatID) {
        if (chatID == 0)
            return;
        Iterator<JsonDataForLogs> iter = JsonObjectsDataContainer.transferLogs.iterator();

        while (iter.hasNext()) {
            JsonDataForLogs next = iter.next();
            if (next.m_chatId == chatID) {
                iter.remove();
            }
        }
    }

    /**
     * Sends the log JSON only when there are entries; the JSON is built twice, once for the log
     * line and once for the broadcast.
     */
    void CheckReceivedMessages() {

        Log.d("TestUDP", "Checking received messages " + jsonObjectsDataContainer.getTransferLogsSize());
        if (jsonObjectsDataContainer.getTransferLogsSize() > 0) {
            Log.d("TestUDP", "Checking received messages " + jsonObjectsDataContainer.CreateJsonLogFileForMessages());
            Broadcaster.SendBroadcastCommand(getApplicationContext(), "ON_RECIEVE_NEW_MESSAGE", jsonObjectsDataContainer.CreateJsonLogFileForMessages());
        }
    }

    /**
     * Sends only when the log is not empty and the front end is in focus, then clears the
     * in-memory logs so the same entries are not sent twice.
     */
    void CreateMessagesFromLog() {
        Log.d("TestUDP", "Log null? = " + jsonObjectsDataContainer.CheckIfLogIsEmpty());
        if (!jsonObjectsDataContainer.CheckIfLogIsEmpty() && isUnityAppFocus) {
            Log.d("TestUDP", "Creating messages from log " + jsonObjectsDataContainer.GetLogJsonValue());
            HashMap<String, String> values = new HashMap<>();
            values.put("MESSAGES", jsonObjectsDataContainer.GetLogJsonValue());
            Broadcaster.SendBroadcastCommand(getApplicationContext(), "ON_RECIEVE_NEW_MESSAGE", values);
            jsonObjectsDataContainer.ClearTransferLogs();
        }

    }

    /**
     * Keeps listener registrations across server restarts; CloseServer copies them out and
     * ReInitServer copies them back.
     */
    static ArrayList<ReceivedMessagesListener> listeners = new ArrayList<>();

    // radio id is stored in the last three bytes of the address
    public static int getIdByAddress(byte[] bytes) {
        int out = 0;
        for (int i = 1; i < 4; i++) {
            out = (out << 8) | (bytes[i] & 0xFF);
        }
        return out;
    }


    /**
     * The first byte is signed, so a CAI above 127 comes back negative, for example 200 becomes
     * -56; 14 is returned only when getAddress throws.
     */
    public static int GetCAIFromIp(InetAddress address) {
        byte cai = 14;
        try {
            cai = address.getAddress()[0];
        } catch (Exception ex) {
            Log.d("CAITEST", "GetCAIFromIp " + address.toString() + ";ex " + ex.getMessage());
        }
        Log.d("CAITEST", "GetCAIFromIp " + address.toString() + " cai = " + cai);
        return cai;
    }

    /**
     * getIdentifier returns 0 when no raw resource has that name.
     */
    public int getSoundMessage(String soundName) {
        return getApplicationContext().getResources().getIdentifier(soundName, "raw", getApplicationContext().getPackageName());
    }


    /**
     * Tries a FileProvider URI with the authority package name plus ".provider", and falls back to
     * a file URI if that fails. If no activity can view the file, a chooser is shown instead.
     * Returns silently when neither URI can be built.
     */
    public void OpenFileDirectory(String filePath) {
        File file = new File(filePath);
        Uri dataUri;
        try {
            dataUri = FileProvider.getUriForFile(mContext, mContext.getApplicationContext().getPackageName() + ".provider", file);
        } catch (Exception e) {
            try {
                dataUri = Uri.fromFile(file);
            } catch (Exception e1) {
                return;
            }
        }
        String mime = GetMime(file);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        // FLAG_GRANT_READ_URI_PERMISSION lets the viewer read a content URI handed out by the
        // FileProvider.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(dataUri, mime);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

        try {
            mContext.getApplicationContext().startActivity(intent);
        } catch (Exception ex) {
            // no viewer for the file: offer the Samsung file manager or a chooser instead
            Console.WriteLine("Exception>>> " + ex.getMessage());
            // The picker intent goes into the chooser only when some app resolves it, with the
            // plain view intent as an extra; otherwise the chooser wraps the view intent alone.
            Intent samsungIntent = new Intent("com.sec.android.app.myfiles.PICK_DATA");
            samsungIntent.setAction(Intent.ACTION_VIEW);
            samsungIntent.putExtra("CONTENT_TYPE", new String[]{mime});
            Intent chooserIntent;
            if (mContext.getApplicationContext().getPackageManager().resolveActivity(samsungIntent, 0) != null) {
                chooserIntent = Intent.createChooser(samsungIntent, "View File");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{intent});
            } else
                chooserIntent = Intent.createChooser(intent, "View File");
            chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.getApplicationContext().startActivity(chooserIntent);
        }
    }

    String GetMime(File target) {
        String type = "*/*";
        Uri dataUri = Uri.fromFile(target);
        if (target.toString().contains(".doc") || target.toString().contains(".docx")) {
            type = "application/msword";
        } else if (target.toString().contains(".pdf")) {
            type = "application/pdf";
        } else if (target.toString().contains(".ppt") || target.toString().contains(".pptx")) {
            type = "application/vnd.ms-powerpoint";
        } else if (target.toString().contains(".xls") || target.toString().contains(".xlsx")) {
            type = "application/vnd.ms-excel";
        } else if (target.toString().contains(".zip") || target.toString().contains(".rar")) {
            type = "application/zip";
        } else if (target.toString().contains(".rtf")) {
            type = "application/rtf";
        } else if (target.toString().contains(".wav") || target.toString().contains(".mp3")) {
            type = "audio/*";
        } else if (target.toString().contains(".gif") || target.toString().contains(".jpg") || target.toString().contains(".jpeg") || target.toString().contains(".png")) {
            type = "image/*";
        } else if (target.toString().contains(".txt")) {
            type = "text/plain";
        } else if (target.toString().contains(".3gp") || target.toString().contains(".mpg") || target.toString().contains(".mpeg") || target.toString().contains(".mpe") || target.toString().contains(".mp4") || target.toString().contains(".avi")) {
            type = "video/*";
        }
        return type;
    }

    
    /**
     * Writes a final failed status to every radio task and server transfer, adds each to the
     * transfer log unless its request ID is there already, and saves the log. It then cancels all
     * notifications, closes the SIP log, clears the statics, unregisters the receiver, tells both
     * listeners, and stops and kills the process. The disconnected flag set here is what the first
     * focus action later uses to announce cancels again.
     */
    public void DestroyService() {
        Log.d("TestUDP", "Destroying service");
        for (TaskInfoContainer container : Tasks) {
            // Without disconnectFromUnity, every task gets the network error text even if it was
            // not in progress; notifications are shown only for those in progress.
            if (!disconnectFromUnity) {
                if (container.jsonData.isInProcess && container.m_client) {
                    receiveNotifications.ErrorNotification("An unknown network error has occurred", false);
                } else if (container.jsonData.isInProcess)
                    serverNotifications.ErrorNotification("An unknown network error has occurred", false);
                container.jsonData.fileStatus = "An unknown network error has occurred";
            } else {
                // From the front end, only in-progress entries get a "Cancelled by" text; the
                // others keep their status but are still marked as errors.
                if (container.jsonData.isInProcess && container.m_client) {
                    receiveNotifications.ErrorNotification("Cancelled by recipient", false);
                    container.jsonData.fileStatus = "Cancelled by recipient";
                } else if (container.jsonData.isInProcess) {
                    serverNotifications.ErrorNotification("Cancelled by sender", false);
                    container.jsonData.fileStatus = "Cancelled by sender";
                }
            }
            container.jsonData.isInProcess = false;
            container.jsonData.m_date = System.currentTimeMillis();
            container.jsonData.isError = true;
            container.jsonData.disconnected = true;
            // ContainsID keeps an entry that is already logged from being added a second time.
            if (!jsonObjectsDataContainer.ContainsID(container.jsonData.requestId))
                JsonObjectsDataContainer.transferLogs.add(container.jsonData);
        }
        for (NotDeliveredFileTransferMessage msg : serverContactsMessagesController.notDeliveredFileTransferMessages) {
            if (!disconnectFromUnity) {
                msg.data.fileStatus = "An unknown network error has occurred";
            } else {
                if (msg.data.isInProcess && !msg.upload) {
                    receiveNotifications.ErrorNotification("Cancelled by recipient", false);
                    msg.data.fileStatus = "Cancelled by recipient";
                } else if (msg.data.isInProcess) {
                    serverNotifications.ErrorNotification("Cancelled by sender", false);
                    msg.data.fileStatus = "Cancelled by sender";
                }
            }
            msg.data.isInProcess = false;
            msg.data.m_date = System.currentTimeMillis();
            msg.data.isError = true;
            msg.data.disconnected = true;
            if (!jsonObjectsDataContainer.ContainsID(msg.data.requestId))
                JsonObjectsDataContainer.transferLogs.add(msg.data);
        }
        Log.d("TestManualDisconnect", "On destroy size logs = " + JsonObjectsDataContainer.transferLogs.size());
        JsonObjectsDataContainer.SaveLogsToFile();
        serviceNotifications.m_Manager.cancelAll();
        SIPLogger.getInstance().CloseLog();
        Instance = null;
        mContext = null;
        server = null;
        controller = null;
        queueProcessor = null;
        dataQueueProcessor = null;
        responseListenerController = null;
        jsonObjectsDataContainer = null;
        unregisterReceiver(mMyBroadcastReceiver);
        manualDisconnectCount = 0;
        serviceIsRunning = false;
        if (uploadListener != null)
            uploadListener.CloseServiceManually();
        if (downloadListener != null)
            downloadListener.CloseServiceManually();
        stopForeground(true);
        stopSelf();
        // Killing the process right after stopSelf ends everything at once, so onDestroy may never
        // run.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    int manualDisconnectCount = 0;

    /**
     * Runs one queued command on the calling thread; a command other than the three handled here
     * does nothing.
     */
    public void ExecuteCommand(DataTransferMessage message) {
        switch (message.command) {
            case "RadioFile":
                try {
                    // The radio file extras are path, id as the radio ID, UID as the transfer ID,
                    // and CAI.
                    StartSendFile(message.intent.getStringExtra("path"), message.intent.getIntExtra("id", 0), message.intent.getIntExtra("UID", 0), message.intent.getIntExtra("CAI", 0));
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                }
                break;
            case "ServerFile":
                Log.d("FileTransferQueue", "SendAttachMessage in service");
                SendAttachMessageToServer(message.intent.getStringExtra("filepath"), message.intent.getIntExtra("radioid", 0), message.intent.getIntExtra("cai", 0), message.intent.getIntExtra("reqID", 0));
                break;
            case "ServerMessage":
                // A missing CAI extra defaults to 12 for server messages.
                int CAI = message.intent.getIntExtra("CAI", 12);
                String jsonMessageValue = message.intent.getStringExtra("message");
                Log.d("FileTransferQueue", "jsonMessageValue = " + jsonMessageValue);
                JsonDataForLogs logsMessage = new JsonDataForLogs();
                try {
                    // If parsing fails, the message is still sent with whatever fields the new
                    // JsonDataForLogs already holds.
                    logsMessage.ParseStringIntoJsonDataForLogs(jsonMessageValue);
                    logsMessage.m_date = System.currentTimeMillis();
                } catch (JSONException e) {
                    Log.d("FileTransferQueue", "exception in parsing json value - " + e.getMessage());
                }

                Log.d("FileTransferQueue", " data value = " + logsMessage.m_chatId + " " + logsMessage.m_date + " " + logsMessage.m_text);
                serverContactsMessagesController.SendSIPMessage(logsMessage, CAI);
                break;
        }
    }

    // server messages go first; a file is only started when no other transfer is running
    private void StartQueue() {
        Thread t = new Thread() {
            @Override
            public void run() {
                while (serviceIsRunning) {
                    // && binds tighter than ||, so the thread waits when both queues are empty, or
                    // whenever the radio is disconnected.
                    if (dataQueue.isEmpty() && serverMessageQueue.isEmpty() || radioDisconected) {
                        try {
                            Log.d("FileTransferQueue", "dataQueue.isEmpty() && serverMessageQueue.isEmpty()");
                            Wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else if (serverMessageQueue.size() > 0) {
                        Log.d("FileTransferQueue", "Sending server message " + serverContactsMessagesController.notDeliveredFileTransferMessages.size() + " " + Tasks.size());
                        final DataTransferMessage message = serverMessageQueue.poll();
                        try {
                            // Pauses up to 2.5 seconds before each item; a NotifyWaitor call ends
                            // the pause early.
                            Wait(2500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (message != null) {
                            ExecuteCommand(message);
                        }
                    } else if (serverContactsMessagesController.notDeliveredFileTransferMessages.size() == 0 && Tasks.size() == 0) {
                        Log.d("FileTransferQueue", "SENDING MESSAGE IN QUEUE in file transfer");
                        final DataTransferMessage message = dataQueue.poll();
                        try {
                            Wait(2500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (message != null) {
                            // File commands run on the main looper, while server messages run
                            // directly on this queue thread.
                            Handler mainHandler = new Handler(getApplicationContext().getMainLooper());
                            Runnable myRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    ExecuteCommand(message);
                                }
                            };
                            mainHandler.post(myRunnable);
                        } else
                            Log.d("FileTransferQueue", "MESSAGE Is NULL");
                        try {
                            // After a file has been started, the thread blocks until NotifyWaitor,
                            // then checks Tasks and the not-delivered list again before it takes
                            // the next file.
                            Wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        };
        t.start();
    }

    /**
     * dataQueue holds file sends in arrival order, and serverMessageQueue holds server text
     * messages, which the thread serves first.
     */
    private LinkedList<DataTransferMessage> dataQueue = new LinkedList<>();
    private LinkedList<DataTransferMessage> serverMessageQueue = new LinkedList<>();


    /**
     * Does not wake the thread; callers call NotifyWaitor only when no transfer is in flight.
     */
    private void AddFileToQueue(DataTransferMessage message) {
        dataQueue.add(message);
    }

    private void AddMessageToQueue(DataTransferMessage message) {
        serverMessageQueue.add(message);
        NotifyWaitor();
    }

    /**
     * Removes only the first queued message with the ID, and ignores an ID of 0.
     */
    private void RemoveMessageFromQueue(int ID) {
        if (ID != 0) {
            Iterator<DataTransferMessage> iterator = dataQueue.iterator();
            while (iterator.hasNext()) {
                DataTransferMessage message = iterator.next();
                if (message.ID == ID) {
                    Log.d("TestCancel", "RemoveMessageFromQueue message.ID == ID");
                    iterator.remove();
                    break;
                }
            }
        }
    }

    /**
     * Both queues go into one JSON array under QueuedDTMessages; apply writes the preferences in
     * the background.
     */
    private void SaveQueuedMessagesToJson() {
        Log.d("FileTransferQueue", "Saving queued messages");

        JSONArray array = new JSONArray();
        for (DataTransferMessage message : dataQueue)
            array.put(message.CreateJsonFromMessage());
        for (DataTransferMessage message : serverMessageQueue)
            array.put(message.CreateJsonFromMessage());
        SharedPreferences.Editor editor = Preferences.getSharedPreferences(getApplicationContext()).edit();
        editor.putString("QueuedDTMessages", array.toString());
        editor.apply();
        Log.d("FileTransferQueue", "Saved queued messages");
    }

    /**
     * Each saved item is put back into the queue that matches its command, and the key is removed
     * afterwards even if parsing failed, so bad saved data is dropped rather than retried.
     */
    private void ResolveSavedDTMessages() {
        SharedPreferences preferences = Preferences.getSharedPreferences(getApplicationContext());
        String value = preferences.getString("QueuedDTMessages", "");
        if (value != null && !value.isEmpty()) {
            try {
                JSONArray array = new JSONArray(value);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject jsonMessage = (JSONObject) array.get(i);
                    DataTransferMessage message = DataTransferMessage.ResolveMessageFromJsonValue(jsonMessage);
                    if (message.command.equals("ServerMessage"))
                        AddMessageToQueue(message);
                    else
                        AddFileToQueue(message);
                }

            } catch (JSONException e) {
                Log.d("Errors", "Error while resolving dtmessages json from prefs " + e.getMessage());
            }
        } else
            Log.d("FileTransferQueue", "Received empty prefs value");
        SharedPreferences.Editor editor = Preferences.getSharedPreferences(getApplicationContext()).edit();
        editor.remove("QueuedDTMessages");
        editor.apply();
    }

    /**
     * Only the queue thread waits on _waitor, and a notify sent while it is not waiting is not
     * kept, so only calls made during Wait take effect.
     */
    public void NotifyWaitor() {
        Log.d("FileTransferQueue", "Waitor notified");
        synchronized (_waitor) {
            _waitor.notify();
        }
    }

    private void Wait() throws InterruptedException {
        synchronized (_waitor) {
            _waitor.wait();
        }
    }

    private void Wait(long time) throws InterruptedException {
        synchronized (_waitor) {
            _waitor.wait(time);
        }
    }

    private final Object _waitor = new Object();
    public static JsonObjectsDataContainer jsonObjectsDataContainer;
    /**
     * A static, non-final action string that onStartCommand compares against.
     */
    public static String ACTION_CLOSE_BLUETOOTH_UNITY_CLIENT = "ACTION_CLOSE_BLUETOOTH_UNITY_CLIENT";
    /**
     * Defaults to false; only the ManualDisconnect action sets it, from its FromUnity extra.
     */
    boolean disconnectFromUnity;
    private GpsController gpsController;
    private String logFilePath;
    private RadioLocationResolver resolver;
    boolean firstEnter = true;
    /**
     * True only while CancelTransfer runs, so the RESPONSE receiver ignores broadcasts during that
     * time.
     */
    private boolean closing = false;

    /**
     * Only logs; the cleanup is done in DestroyService.
     */
    @Override
    public void onDestroy() {
        Log.d("TestManualDisconnect", "OnDestroyMethod!!!");
        super.onDestroy();
    }
}
