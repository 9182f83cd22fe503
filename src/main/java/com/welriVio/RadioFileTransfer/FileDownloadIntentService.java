/*
 * An IntentService that handles one file download per intent. For the CreateNewFile task it binds
 * to FileTransferService, waits for the binding, shows a progress notification with a cancel
 * action, opens a WriteDataStream from the intent extras, and sends the first ack through a
 * CreateResponseHandlerTask. It then blocks until the transfer ends. TransferCancelled ends that
 * wait by clearing stream.receiving and can broadcast a stop message carrying the id. The bound
 * service instance, the static stream and the id field are the state these steps share.
 */
package com.welriVio.RadioFileTransfer;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.welriVio.CurrentConfig;
import com.welriVio.FIlesMessages.MessageTypes;
import com.welriVio.FIlesMessages.UDPMessageCreator;
import com.welriVio.FileTransferService;
import com.welriVio.Interfaces.FileTranserCancelEvents;
import com.welriVio.NotificationHandlers.NotificationsHandler;

import java.util.ArrayList;

public class FileDownloadIntentService extends IntentService implements FileTranserCancelEvents {

    @Override
    protected void onHandleIntent(Intent intent) {
        Intent serviceIntent = new Intent(FileDownloadIntentService.this, FileTransferService.class);
        Log.d("TestUDP","Started Intent Service");
        // Binding is asynchronous, so myService stays null until onServiceConnected runs.
        bindService(serviceIntent, mConnection,  BIND_AUTO_CREATE);
        String taskType = intent.getStringExtra("task");
        // A missing "task" extra makes taskType null, and a switch on a null String throws
        // NullPointerException. Any value other than CreateNewFile falls straight through to the
        // log line.
        switch (taskType){
            case "CreateNewFile":
                // wait until the transfer service is bound
                while (!mBounded) {
                    // onServiceConnected is delivered on the main thread while this loop runs on
                    // the worker thread, so polling here does not block the callback.
                    synchronized (this) {
                        try {
                            Thread.sleep(1);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                myService.addListener(this,true);
                FileTransferService.receiveNotifications.updating = true;
                FileTransferService.receiveNotifications.currentFilename = intent.getStringExtra("fileName");
                FileTransferService.receiveNotifications.CreateReceiveNotification(Constants.NOTIFICATION_CLIENT_TEXT,
                        intent.getStringExtra("fileName"),
                        "progress",
                        Icons.DownloadAnim, // icon
                        Constants.TEMPNOTIFICATION_COLOR,
                        new NotificationsHandler.NotificationAction(0,Constants.BUTTON_ACTION_TEXT,FileTransferService.receiveNotifications.CreatePendingIntentForNotification("CancelByClient")));
                // Missing extras fall back to a length of 0, an ID of 0 and
                // FileTransferService.chunkSize for offsets.
                stream = new WriteDataStream(
                        intent.getStringExtra("fileName"),
                        intent.getIntExtra("fileLength",0),
                        intent.getIntExtra("ID",0),
                        intent.getByteArrayExtra("RadioID"),
                        intent.getIntExtra("offsets",FileTransferService.chunkSize));
                id = intent.getIntExtra("ID",0);
                Log.d("TestUDP","Got ID in Download intent = "+id);
                final byte[] ackMessage = UDPMessageCreator.MakeSimpleAckMessage(stream.StartWritingData(),id,false);
                // If the ack is one byte or shorter, the response handler is skipped and no ack is
                // sent.
                if(ackMessage.length > 1)
                {
                    ArrayList<Integer> messageTypesToRespond = new ArrayList<Integer>(){{
                        add(MessageTypes.Data);
                    }};
                    CreateResponseHandlerTask responseTaskResend = new CreateResponseHandlerTask();
                    // AsyncTask.execute must be called on the main thread, hence the post to the
                    // main looper. The handler waits for Data messages, and its recipient is the
                    // address of the task registered under this id.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            responseTaskResend.execute(new ResponseHandlerDataClass(ackMessage, id, messageTypesToRespond, CurrentConfig.timeout, TaskInfoContainer.GetTaskByID(id).address, 0));
                        }
                    });
                }

                // This keeps onHandleIntent from returning, which would let the IntentService stop
                // itself. The loop ends when receiving goes false or when the id leaves
                // TaskInfoContainer, which is checked under the Tasks lock.
                while (stream.receiving) {
                    synchronized (FileTransferService.Tasks) {
                        if (!(TaskInfoContainer.containsID(id))) break;
                    }
                }
                break;
        }
        Log.d("TestUDP","onHandleIntent end: "+taskType);
    }

    @Override
    public void TransferCancelled(boolean postToClient) {
        stream.StopReceiving();
        Log.d("TestUDP", "Cancelled by client");
        Intent intent = new Intent();
        // When postToClient is true, a RESPONSE broadcast carries the stop text and the transfer
        // id.
        if(postToClient) {
            intent.setAction(ACTION_INTENT_RESPONCE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_KEY_OUT_DOWNLOAD, fileReceivedStop);
            intent.putExtra("ID",id);
            sendBroadcast(intent);
        }
        // Clearing receiving releases the wait loop in onHandleIntent.
        stream.receiving = false;
        stopSelf();
    }

    private FileTransferService myService;
    /**
     * The field is static, so every instance shares it and the cancel path acts on the most
     * recently created stream.
     */
    public static WriteDataStream stream;

    int id;
    public static final String ACTION_INTENT_RESPONCE = "RESPONSE";
    public static final String EXTRA_KEY_OUT_DOWNLOAD = "EXTRA_OUT_DOWNLOAD";
    public static final String fileReceivedStop = "Stopped file receiving!";
    private boolean mBounded;

    public FileDownloadIntentService() {
        super("FileDownloadIntentService");
    }

    /**
     * onServiceConnected stores myService before setting mBounded, the flag the wait loop in
     * onHandleIntent polls.
     */
    ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBounded = false;
            myService = null;
            Log.d("TestUDP", "Download Service disconnected to BackgroundService");
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d("TestUDP", "Download Service connected to BackgroundService");
            FileTransferService.LocalBinder mLocalBinder = (FileTransferService.LocalBinder)service;
            myService = mLocalBinder.getServerInstance();
            mBounded = true;
        }
    };

    @Override
    public void onDestroy() {
        unbindService(mConnection);
        super.onDestroy();
    }

    @Override
    public void CloseServiceManually() {
        stopSelf();
    }
}
