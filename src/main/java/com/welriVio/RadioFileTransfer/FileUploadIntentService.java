/*
 * Runs the sending side of a radio file transfer as a queued intent worker. Each intent binds to
 * FileTransferService, waits for the binding, registers for cancel events and looks up the
 * TaskInfoContainer for its "ID" extra, then acts on the "task" extra. "StartUpload" loads the
 * file into the container, splits it into chunk offsets and hands a StartSession packet to a
 * response handler. "SendData" and "ResendPackets" queue up to CurrentConfig.threshold Data
 * packets from those offsets for the shared queue processor, wait for it to drain and then hand
 * over a StopSession packet. StartUpload must therefore run before the other two for the same id.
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
import com.welriVio.FIlesMessages.ByteArrayStream;
import com.welriVio.FIlesMessages.MessageTypes;
import com.welriVio.FIlesMessages.RTPHeader;
import com.welriVio.FIlesMessages.UDPMessageCreator;
import com.welriVio.FileTransferService;
import com.welriVio.FileTransferService.TaskRequest;
import com.welriVio.Interfaces.FileTranserCancelEvents;
import com.welriVio.NotificationHandlers.NotificationsHandler;
import com.welriVio.SIPMessage.OffsetComparator;
import com.welriVio.SIPMessage.OffsetStruct;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.PriorityBlockingQueue;

import static com.welriVio.FileTransferService.GetAccessuarByRadioID;
import static com.welriVio.FileTransferService.queueProcessor;
import static com.welriVio.FileTransferService.radioDisconected;
import static com.welriVio.FileTransferService.receiveNotifications;
import static com.welriVio.FileTransferService.server;
import static com.welriVio.FileTransferService.serverNotifications;
import static com.welriVio.FileTransferService.serviceIsRunning;
import static java.nio.ByteBuffer.allocate;

/**
 * IntentService handles intents one at a time on its worker thread, so each intent overwrites the
 * fields below. The binder callbacks and the runnables posted to the main looper run on the main
 * thread instead.
 */
public class FileUploadIntentService extends IntentService implements FileTranserCancelEvents {

    public static final String ACTION_INTENT_RESPONCE = "RESPONSE";
    public static final String EXTRA_KEY_OUT_UPLOAD = "EXTRA_OUT_UPLOAD";
    /**
     * Text sent under EXTRA_KEY_OUT_UPLOAD in the broadcast made when the transfer is cancelled
     * from the service side.
     */
    String fileReceivedStop = "File canceled by sender!";
    /**
     * Whole file contents read in StartUpload; the container's ByteArrayStream is built over this
     * array, and later intents read their chunks through that stream.
     */
    byte [] fileBytes;
    /**
     * Task id from the "ID" extra (0 when absent); it keys the TaskInfoContainer, goes into every
     * RTP header built here and into the cancel broadcast.
     */
    int id;
    private FileTransferService myService;
    /**
     * Set by onServiceConnected and polled by onHandleIntent, which touches myService only once
     * this is true.
     */
    private boolean mBounded;

    public FileUploadIntentService(){
        super("FileUploadIntentService");
    }
    ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceDisconnected(ComponentName name) {
            mBounded = false;
            myService = null;
            Log.d("TestUDP", "Upload Service disconnected to BackgroundService");
        }

        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d("TestUDP", "Upload Service connected to BackgroundService");
            FileTransferService.LocalBinder mLocalBinder = (FileTransferService.LocalBinder)service;
            myService = mLocalBinder.getServerInstance();
            mBounded = true;
        }
    };
    @Override
    public void onCreate(){
        super.onCreate();
        Log.d("TestUDP", "onCreate");
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d("TestUDP", "Started Intent Service");

        Intent intent1 = new Intent(this, FileTransferService.class);
        // Every intent binds again with the same connection object; onDestroy releases it with a
        // single unbindService.
        bindService(intent1, mConnection, BIND_AUTO_CREATE);
        String task = intent.getStringExtra("task");
        // Wait until the connection to FileTransferService is established
        while(!mBounded)
        {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Registers this service as the FileTranserCancelEvents listener so that TransferCancelled
        // or CloseServiceManually can stop it.
        myService.addListener(this, false);
        id = intent.getIntExtra("ID", 0);
        TaskInfoContainer container = TaskInfoContainer.GetTaskByID(id);
        // a transfer cancelled meanwhile has left Tasks: nothing is left to send
        if (container == null)
            return;
        // Switching on a null task throws NullPointerException; an unknown task matches no case
        // and only reaches the final log line.
        switch (task)
        {
            case "StartUpload":

                try {
                    Log.d("TestUDP", "got id = " + id + "tasks 0 id = " + FileTransferService.Tasks.get(0).m_id);
                    // Marks the send notification as updating for this file name before the
                    // progress notification with its Cancel action is created.
                    serverNotifications.updating = true;
                    serverNotifications.currentFileName = container.m_fileName;
                    serverNotifications.CreateSendNotification(JsonDataForLogs.FileStatusTypes.Sending, container.m_fileName, "progress", Icons.UploadAnim,
                            Constants.TEMPNOTIFICATION_COLOR, new NotificationsHandler.NotificationAction(0, "Cancel", receiveNotifications.CreatePendingIntentForNotification("CancelBySender")));

                    // System messages take consecutive sequence numbers from the list size: with
                    // an empty list StartSession gets 1 and the list becomes [1], so a later
                    // StopSession gets 2.
                    RTPHeader rtpHeader = UDPMessageCreator.CreateRTPHeader(1, 1, MessageTypes.StartSession, container.systemSequenceNumbers.size() + 1, 0, id);
                    container.systemSequenceNumbers.add(container.systemSequenceNumbers.size() + 1);
                    byte [] header = UDPMessageCreator.CreatePacket(rtpHeader);
                    Log.d("TestUDP", "HeaderBytes = " + Arrays.toString(header));
                    // The filePath extra must name a readable file; an IOException from opening or
                    // reading it is only logged, and no StartSession is sent.
                    File nFile = new File(intent.getStringExtra("filePath"));
                    RandomAccessFile fis = new RandomAccessFile(nFile, "r");
                    fileBytes = new byte[(int) fis.length()];
                    fis.readFully(fileBytes);

                    ByteBuffer fileLength = allocate(4);
                    fileLength.putInt(fileBytes.length);
                    OffsetComparator os = new OffsetComparator();
                    container.currentFileStream = new ByteArrayStream(fileBytes);
                    container.fileOffsets =
                            new PriorityBlockingQueue<>(fileBytes.length / CurrentConfig.size + 1, os);
                    // Full chunks of CurrentConfig.size bytes: for 2500 bytes and size 1000 this
                    // adds (0,1000) and (1000,1000), filling the initial capacity of 2500/1000+1 =
                    // 3 only together with the tail below.
                    for (int i = 0; i < fileBytes.length/CurrentConfig.size; i++)
                    {
                        container.fileOffsets.put(new OffsetStruct(CurrentConfig.size * i, CurrentConfig.size));
                    }
                    // The shorter tail chunk, here (2000,500); a length that is an exact multiple
                    // of size adds none, and an empty file leaves no offsets at all.
                    if(fileBytes.length%CurrentConfig.size > 0)
                    {
                        container.fileOffsets.put( new OffsetStruct(fileBytes.length - fileBytes.length%CurrentConfig.size, fileBytes.length%CurrentConfig.size));
                    }
                    byte[] fileLengthArr = fileLength.array();
                    byte[] MaxLength = ByteBuffer.allocate(4).putInt(CurrentConfig.size).array();
                    byte[] filenameArr = nFile.getName().getBytes();
                    // StartSession payload: the RTP header, the 4-byte file length and 4-byte
                    // chunk size (both big-endian, ByteBuffer's default order), then the file name
                    // in the platform default charset with no length prefix, so it runs to the end
                    // of the packet.
                    final ByteBuffer resultBuffer = allocate(header.length + fileLengthArr.length + MaxLength.length + filenameArr.length);
                    resultBuffer.put(header);
                    resultBuffer.put(fileLengthArr);
                    resultBuffer.put(MaxLength);
                    resultBuffer.put(filenameArr);
                    Log.d("TestUDP", resultBuffer.capacity() + " value: " + Arrays.toString(resultBuffer.array()));
                    // Reply type that the response handler is given for this StartSession.
                    ArrayList<Integer> messageTypesToResend = new ArrayList<Integer>(){{
                        add(MessageTypes.Acknowledge);
                    }};
                    CreateResponseHandlerTask task1 = new CreateResponseHandlerTask();
                    Handler handler = new Handler(Looper.getMainLooper());
                    // The handler task is started from the main thread, not this worker; its
                    // arguments, including systemSequenceNumbers.size()+1, are evaluated when the
                    // runnable runs there.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            task1.execute(new ResponseHandlerDataClass(resultBuffer.array(), id, messageTypesToResend, CurrentConfig.timeout,container.address, container.systemSequenceNumbers.size()+1));
                        }
                    });


                    Log.d("TestUDP", "ClickIsOk");
                } catch (IOException e) {
                    Log.d("TestUDP", e.getMessage());
                }
                break;
            // Relies on the fileOffsets and currentFileStream that StartUpload set up for the same
            // id; the file read below only feeds the log line.
            case "SendData":
                Log.d("TestUDP", "got data id = " + id);
                try{
                    File file1 = new File(intent.getStringExtra("filePath"));
                    RandomAccessFile fileIn1 = new RandomAccessFile(file1, "r");
                    byte[] fileDataByteS = new byte[(int) fileIn1.length()];
                    fileIn1.readFully(fileDataByteS);

                    // Sends at most CurrentConfig.threshold chunks per intent: threshold 10 with 3
                    // offsets left sends 3, while with 25 left it sends 10 and leaves 15 in the
                    // queue.
                    int numMessages = CurrentConfig.threshold < container.fileOffsets.size() ? CurrentConfig.threshold : container.fileOffsets.size();
                    Log.d("TestUDP", "FilePath = " +  file1.getPath() + " bytes number = " + fileDataByteS.length + " numMessages = " + numMessages + " queue processor " + (queueProcessor!= null) + queueProcessor.myQueue.isEmpty() + queueProcessor.gotSystemMessage + radioDisconected + (server == null));
                    for (int j = 0; j < numMessages; j++) {
                        if(container.fileOffsets.peek() != null) {
                            // poll removes the head in OffsetComparator order, so a chunk that is
                            // sent leaves the queue.
                            OffsetStruct temp = container.fileOffsets.poll();
                            byte[] tempArray = new byte[temp.m_length];
                            container.currentFileStream.SetPos(temp.m_offset);
                            container.currentFileStream.read(tempArray);

                            // Data packets pass sequence number 0 and the chunk's byte offset to
                            // CreateRTPHeader, and the chunk bytes follow the header directly.
                            byte[] headerByte1 = UDPMessageCreator.CreatePacket(UDPMessageCreator.CreateRTPHeader(0, 0, MessageTypes.Data, 0, temp.m_offset, id));
                            ByteBuffer messageBuffer = allocate(tempArray.length + headerByte1.length);
                            messageBuffer.put(headerByte1);
                            messageBuffer.put(tempArray);
                            SendMessageTask sendTask = new SendMessageTask();
                            // The destination comes from GetAccessuarByRadioID with the chat id
                            // and CAI.
                            FileTransferService.TaskRequest sendRequest = new FileTransferService.TaskRequest(messageBuffer.array(), sendTask, id, GetAccessuarByRadioID(container.jsonData.m_chatId, container.CAI));
                            queueProcessor.myQueue.add(sendRequest);
                        }
                    }
                }
                catch (IOException e) {
                    Log.d("TestUDP", "IO error " + e.getMessage());
                }
                // notify must be called while holding _waiter's monitor, or it throws
                // IllegalMonitorStateException; it wakes a thread waiting on that object so the
                // queued requests get processed.
                synchronized (queueProcessor._waiter) {
                    queueProcessor._waiter.notify();
                }
                // Wait until the queue processor has sent all queued packets
                while (queueProcessor.myQueue != null && serviceIsRunning && !queueProcessor.myQueue.isEmpty()) {
                    // Polls once a second, and also stops when serviceIsRunning turns false or
                    // myQueue becomes null, so StopSession can go out while packets are still
                    // queued.
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                Log.d("TestUDP", "Start stop message response handler");
                if(container != null) {
                    RTPHeader rtpHeader1 = UDPMessageCreator.CreateRTPHeader(1, 1, MessageTypes.StopSession, container.systemSequenceNumbers.size() + 1, 0, id);
                    container.systemSequenceNumbers.add(container.systemSequenceNumbers.size() + 1);
                    byte[] header3 = UDPMessageCreator.CreatePacket(rtpHeader1);
                    // StopSession payload is the RTP header followed by the single byte 1.
                    final ByteBuffer resultBuff = allocate(header3.length + 1);
                    resultBuff.put(header3);
                    resultBuff.put((byte) 1);
                    // Either a Report or a StopSession is listed as the reply for this message.
                    ArrayList<Integer> messageTypesToResponse = new ArrayList<Integer>() {{
                        add(MessageTypes.Report);
                        add(MessageTypes.StopSession);
                    }};

                    final CreateResponseHandlerTask responseTask = new CreateResponseHandlerTask();
                    Handler handler1 = new Handler(Looper.getMainLooper());
                    handler1.post(new Runnable() {
                        @Override
                        public void run() {
                            // Unlike StartUpload, this StopSession is addressed through
                            // GetAccessuarByRadioID rather than container.address.
                            responseTask.execute(new ResponseHandlerDataClass(resultBuff.array(), id, messageTypesToResponse, CurrentConfig.timeout,
                                    GetAccessuarByRadioID(container.jsonData.m_chatId, container.CAI), container.systemSequenceNumbers.size() + 1));
                        }
                    });
                    Log.d("TestUDP", "Finished send data intent service");
                }
                break;
            // Same chunk loop as SendData without reading the file again, working on whatever
            // offsets are still in fileOffsets.
            case "ResendPackets":
                Log.d("TestUDP", "got id = " + id);
                int numMessages = CurrentConfig.threshold < container.fileOffsets.size() ? CurrentConfig.threshold : container.fileOffsets.size();
                for (int j = 0; j < numMessages; j++) {
                    if(container.fileOffsets.peek() != null) {
                        OffsetStruct temp = container.fileOffsets.poll();
                        byte[] tempArray = new byte[temp.m_length];
                        container.currentFileStream.SetPos(temp.m_offset);
                        try {
                            container.currentFileStream.read(tempArray);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        byte[] headerByte = UDPMessageCreator.CreatePacket(UDPMessageCreator.CreateRTPHeader(0, 0, MessageTypes.Data, 0, temp.m_offset, id));
                        ByteBuffer messageBuffer = allocate(tempArray.length + headerByte.length);
                        messageBuffer.put(headerByte);
                        messageBuffer.put(tempArray);
                        SendMessageTask sendTask = new SendMessageTask();
                        TaskRequest sendRequest = new TaskRequest(messageBuffer.array(), sendTask, id, GetAccessuarByRadioID(container.jsonData.m_chatId, container.CAI));
                        queueProcessor.myQueue.add(sendRequest);
                    }
                }
                synchronized (queueProcessor._waiter) {
                    queueProcessor._waiter.notify();
                }
                while (queueProcessor.myQueue != null && serviceIsRunning &&!queueProcessor.myQueue.isEmpty()) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                Log.d("TestUDP", "Start stop message response handler");
                // This StopSession passes 0 as the first header argument where SendData passes 1,
                // and it is addressed to container.address.
                RTPHeader rtpHeader2 = UDPMessageCreator.CreateRTPHeader(0, 1, MessageTypes.StopSession, container.systemSequenceNumbers.size() + 1, 0, id);
                container.systemSequenceNumbers.add(container.systemSequenceNumbers.size() + 1);
                byte [] header2 = UDPMessageCreator.CreatePacket(rtpHeader2);
                ByteBuffer resultBuffer1 = allocate(header2.length + 1);
                resultBuffer1.put(header2);
                resultBuffer1.put((byte)1);
                ArrayList<Integer> messageTypesToResend1 = new ArrayList<Integer>(){{
                    add(MessageTypes.Report);
                    add(MessageTypes.StopSession);
                }};
                CreateResponseHandlerTask task2 = new CreateResponseHandlerTask();
                Handler handler2 = new Handler(Looper.getMainLooper());
                handler2.post(new Runnable() {
                    @Override
                    public void run() {
                        task2.execute(new ResponseHandlerDataClass(resultBuffer1.array(), id, messageTypesToResend1, CurrentConfig.timeout,
                                container.address, container.systemSequenceNumbers.size()+1));
                    }
                });
                break;
        }
        Log.d("TestUDP", "onHandleIntent end: " + task);
    }
    @Override
    public void TransferCancelled(boolean postToClient) {
        Log.d("TestUDP", "Cancelled by server");
        Intent intent = new Intent();
        intent.setAction(ACTION_INTENT_RESPONCE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_KEY_OUT_UPLOAD, fileReceivedStop);
        intent.putExtra("ID", id);
        sendBroadcast(intent);
        stopSelf();
    }
    @Override
    public void onDestroy() {
        Log.d("TestUDP", "Upload service is destroying");
        unbindService(mConnection);
        super.onDestroy();
    }

    @Override
    public void CloseServiceManually() {
        Log.d("TestUDP", "Upload service is closing manually");
        stopSelf();
    }
}
