/*
 * Builds binary SIP-style messages and sends them over UDP on port 4106, covering text messages,
 * registration and unregistration requests, file-transfer announcements and raw resends.
 * Construction binds a UDPListener with a SIPMessageListener and creates the response,
 * data-session and queue-processor helpers. Every outgoing packet is laid out the same way:
 * rendered header bytes, then a var-int random request number, then the rendered message body.
 * Pending text and file-transfer messages are tracked in two public lists, and every shown access
 * to them locks on the list itself. Most send methods do their work on a new thread per call and
 * report IOException only to the log.
 */
package com.welriVio.SIPMessage;

import android.content.Intent;
import android.util.Log;

import com.company.product.TMSService;
import com.welriVio.CurrentConfig;
import com.welriVio.FileTransferService;
import com.welriVio.Interfaces.ReceivedMessagesListener;
import com.welriVio.NotificationHandlers.ServerMessagesHandler;
import com.welriVio.RadioFileTransfer.JsonDataForLogs;
import com.welriVio.RadioFileTransfer.JsonObjectsDataContainer;
import com.welriVio.RadioFileTransfer.UDPListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.ListIterator;
import java.util.Random;
import java.util.UUID;

public class SIPMessageController {
    /**
     * Text messages waiting for delivery, keyed by the counter ID from GetCurrentRequestID rather
     * than the random number written on the wire; callers touching it should lock on the list as
     * the shown code does.
     */
    public final ArrayList<NotDeliveredMessagesContainer> notDeliveredMessages = new ArrayList<>();
    /**
     * File transfers waiting for a response; entries are found by requestID or sessionID in
     * ModifyTransferFile and dropped through RemoveFromNotDeliveredFileTransferMessages, all under
     * this list's lock.
     */
    public final ArrayList<NotDeliveredFileTransferMessage> notDeliveredFileTransferMessages = new ArrayList<>();
    public SIPResponseController responseController;
    public DataSessionController dataSessionController;
    public SIPQueueProcessor sipDataProccessor;
    /**
     * Static, so one handler is shared by all instances and each new controller replaces it in
     * Start.
     */
    public static ServerMessagesHandler serverTextNotifications;
    /**
     * Used both as the local listening port and as the destination port of every packet built
     * here.
     */
    public static final int m_port = 4106;
    public UDPListener client;
    /**
     * Shared by all instances and pre-incremented on read, so the first ID handed out is 1.
     */
    private static int currentRequestID = 0;
    private ReceivedMessagesListener listener;

    /**
     * Calling Start here means the UDP listener is already running once the constructor returns.
     */
    public SIPMessageController() {
        Start();
    }

    /**
     * Increments before returning: with the counter at 0 the first call returns 1 and the next
     * returns 2.
     */
    public static int GetCurrentRequestID() {
        return ++currentRequestID;
    }

    void Start() {
        // Reads FileTransferService.mContext, so that context has to be set before a controller is
        // constructed.
        serverTextNotifications = new ServerMessagesHandler(FileTransferService.mContext);
        client = new UDPListener(SIPMessageController.m_port);
        client.start();
        listener = new SIPMessageListener();
        client.setMessageRecivedListener(listener);

        responseController = new SIPResponseController();
        dataSessionController = new DataSessionController();

        sipDataProccessor = new SIPQueueProcessor();

        Log.d("TestSIP", "Started sip messages controller");
    }

    /**
     * Removal is by equals and does nothing when the entry is absent, but the waiter is notified
     * in either case, after the lock has been released.
     */
    public void RemoveFromNotDeliveredFileTransferMessages(NotDeliveredFileTransferMessage fTMessage) {
        synchronized (notDeliveredFileTransferMessages) {
            notDeliveredFileTransferMessages.remove(fTMessage);
        }

        FileTransferService.Instance.NotifyWaitor();
    }

    /**
     * Sends a chat text message on a background thread and records it as undelivered before
     * passing the packet bytes to the response controller.
     */
    public void SendSIPMessage(final JsonDataForLogs data, final int CAI) {
        new Thread() {
            @Override
            public void run() {

                try {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();

                    SIPHeader header = new SIPHeader(false, true, true, false, true);
                    stream.write(header.Render());

                    // nextInt(1000000) gives a value from 0 to 999999 and is drawn fresh for each
                    // message, so two messages can carry the same number.
                    int reqNum = new Random().nextInt(1000000);
                    Log.d("TestSIP", "Generated req number = " + reqNum);
                    // Message type 7 is the text type also used for file-transfer announcements
                    // below; here only requestID and text are filled.
                    SIPTextMessage sipTextMessage = new SIPTextMessage(7);
                    sipTextMessage.requestID = SIPMessageController.GetCurrentRequestID();
                    sipTextMessage.text = data.m_text;

                    // The request number sits between header and body; a receiver parses these
                    // fields in this order.
                    ConvertSIPData.WriteVarInt(stream, reqNum);
                    stream.write(sipTextMessage.Render());
                    InetAddress address = FileTransferService.GetAccessuarByRadioID(data.m_chatId, CAI);
                    Log.d("TestAddress", "Got endPoint address = " + address.getHostAddress());
                    // The pattern uses hh, so the logged time is on a 12-hour clock with no AM/PM
                    // marker.
                    String text = "    " + new SimpleDateFormat("yyyy-MM-dd hh:mm:ss").format(new Date()) + " SEND to " + address.getHostAddress() + ", Message: \n" + sipTextMessage.toString();
                    SIPLogger.getInstance().WriteToLog(text);
                    // The pending entry holds the counter requestID, the same ID given to the
                    // response handler, so a matching response can be traced back to the original
                    // data.
                    synchronized (notDeliveredMessages) {
                        notDeliveredMessages.add(new NotDeliveredMessagesContainer(data, sipTextMessage.requestID));
                    }
                    // The handler gets the finished packet bytes, the counter ID, the value
                    // 300000, the destination and the wire request number.
                    SIPResponseHandler resp = new SIPResponseHandler(stream.toByteArray(), sipTextMessage.requestID, 300000L, address, reqNum);
                    responseController.AddResponseHandler(resp);
                    stream.close();
                } catch (IOException e) {
                    Log.d("Errors", "Error on Sending SIP message " + e.getMessage());
                }
            }
        }.start();

    }

    /**
     * Replaces the first entry whose requestID matches, keeping its position in the list; returns
     * false and changes nothing when no entry matches.
     */
    public boolean ModifyTransferFile(int requestID, NotDeliveredFileTransferMessage newMessage) {
        synchronized (notDeliveredFileTransferMessages) {
            for (ListIterator<NotDeliveredFileTransferMessage> it = notDeliveredFileTransferMessages.listIterator(); it.hasNext(); ) {
                NotDeliveredFileTransferMessage message = it.next();
                if (message.requestID == requestID) {
                    it.set(newMessage);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same in-place replacement but matched on sessionID with equals, so every entry scanned
     * before a match needs a non-null sessionID.
     */
    public boolean ModifyTransferFile(String sessionID, NotDeliveredFileTransferMessage newMessage) {
        synchronized (notDeliveredFileTransferMessages) {
            for (ListIterator<NotDeliveredFileTransferMessage> it = notDeliveredFileTransferMessages.listIterator(); it.hasNext(); ) {
                NotDeliveredFileTransferMessage message = it.next();
                if (message.sessionID.equals(sessionID)) {
                    it.set(newMessage);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Resends prebuilt packet bytes: waits 1000 ms, sends once to responseIP on m_port, then
     * sleeps 4000 ms before the thread ends.
     */
    public void SendSIPMessage(final byte[] message, final InetAddress responseIP) {
        new Thread() {
            @Override
            public void run() {
                // The loop bound of 1 means exactly one send per call.
                for (int i = 0; i < 1; i++) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    DatagramPacket packet = new DatagramPacket(message, message.length, responseIP, SIPMessageController.m_port);
                    client.Send(packet);
                    try {
                        Thread.sleep(4000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

    /**
     * Runs on the caller's thread, unlike the other senders; the packet carries a type 1
     * registration body with the name and password.
     */
    public void SendRegistrationMessage(String userName, String userPass, int receiverRadioID, int CAI) {
        try {
            SIPRegistrationMessage registrationMessage = new SIPRegistrationMessage(1);
            registrationMessage.userName = userName;
            registrationMessage.userPass = userPass;

            SIPHeader header = new SIPHeader(false, true, true, false, true);
            int reqNumber = new Random().nextInt(1000000);

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            stream.write(header.Render());
            ConvertSIPData.WriteVarInt(stream, reqNumber);
            stream.write(registrationMessage.Render());
            Log.d("TestUDP", "SendRegistrationMessage cai = " + CAI);
            // Registration goes to the server-side address lookup, while the unregister methods
            // use GetAccessuarByRadioID.
            InetAddress address = FileTransferService.GetServerAccessuarByRadioID(receiverRadioID, CAI);

            // The final true marks this as a registration; UnregisterRadio builds the same handler
            // with false.
            SIPRegistrationResponseHandler resp = new SIPRegistrationResponseHandler(stream.toByteArray(), 60000L, address, reqNumber, true);
            stream.close();
        } catch (IOException e) {
            Log.d("Errors", "Error on Sending SIP message " + e.getMessage());
        }
    }

    /**
     * Builds an unregister request as a registration message with the user name "unregister" and
     * no password.
     */
    public void UnregisterRadio(int userID, int CAI) {
        Log.d("TESTTESTTEST", "UNREGISTERING RADIO");
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();

            SIPRegistrationMessage registrationMessage = new SIPRegistrationMessage(1);
            registrationMessage.userName = "unregister";

            SIPHeader header = new SIPHeader(false, true, true, false, true);
            int reqNumber = new Random().nextInt(1000000);

            stream.write(header.Render());
            ConvertSIPData.WriteVarInt(stream, reqNumber);
            stream.write(registrationMessage.Render());
            InetAddress address = FileTransferService.GetAccessuarByRadioID(userID, CAI);

            SIPRegistrationResponseHandler resp = new SIPRegistrationResponseHandler(stream.toByteArray(), 60000L, address, reqNumber, false);
            stream.close();
        } catch (IOException e) {
            Log.d("Errors", "Error on Sending SIP message " + e.getMessage());
        }
    }

    /**
     * Sends an unregister request without response tracking; the header's second flag is false
     * here, unlike the tracked senders.
     */
    public void ForceUnregister(int userID, int CAI) {
        new Thread() {
            @Override
            public void run() {
                Log.d("Unity", "UNREGISTERING RADIO");
                try {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();

                    SIPRegistrationMessage registrationMessage = new SIPRegistrationMessage(1);
                    registrationMessage.userName = "unregister";

                    SIPHeader header = new SIPHeader(false, false, true, false, true);
                    int reqNumber = new Random().nextInt(1000000);

                    stream.write(header.Render());
                    ConvertSIPData.WriteVarInt(stream, reqNumber);
                    stream.write(registrationMessage.Render());
                    InetAddress address = FileTransferService.GetAccessuarByRadioID(userID, CAI);

                    byte[] packetBytes = stream.toByteArray();
                    DatagramPacket packet = new DatagramPacket(packetBytes, packetBytes.length, address, SIPMessageController.m_port);
                    // The same packet is sent twice through the client of
                    // FileTransferService.serverContactsMessagesController, not through this
                    // instance's client.
                    for (int i = 0; i < 2; i++) {
                        FileTransferService.serverContactsMessagesController.client.Send(packet);
                    }
                    stream.close();
                } catch (IOException e) {
                    Log.d("Unity", "Error on Sending SIP message " + e.getMessage());
                }
            }
        }.start();

    }
    /**
     * Same two-send unregister as ForceUnregister, then asks TMSService to disconnect.
     */
    public void ForceUnregisterFromPush(int userID, int CAI) {
        new Thread() {
            @Override
            public void run() {
                Log.d("Unity", "UNREGISTERING RADIO");
                try {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();

                    SIPRegistrationMessage registrationMessage = new SIPRegistrationMessage(1);
                    registrationMessage.userName = "unregister";

                    SIPHeader header = new SIPHeader(false, false, true, false, true);
                    int reqNumber = new Random().nextInt(1000000);

                    stream.write(header.Render());
                    ConvertSIPData.WriteVarInt(stream, reqNumber);
                    stream.write(registrationMessage.Render());
                    InetAddress address = FileTransferService.GetAccessuarByRadioID(userID, CAI);

                    byte[] packetBytes = stream.toByteArray();
                    DatagramPacket packet = new DatagramPacket(packetBytes, packetBytes.length, address, SIPMessageController.m_port);
                    for (int i = 0; i < 2; i++) {
                        FileTransferService.serverContactsMessagesController.client.Send(packet);
                    }
                    stream.close();
                    // Reached only when building and sending raised no IOException, so the
                    // disconnect action starts only after both sends were issued.
                    Intent service = new Intent(FileTransferService.mContext, TMSService.class);
                    service.setAction("DisconnectAfterUnregister");
                    FileTransferService.mContext.startService(service);
                } catch (IOException e) {
                    Log.d("Unity", "Error on Sending SIP message " + e.getMessage());
                }
            }
        }.start();

    }
    /**
     * Announces a file to a radio: the message body carries only an attachment with a random UUID
     * id and the file's base name, and the file itself is not sent by this method.
     */
    public void SendFileTransferMessage(final String attachPath, final int receiverRadioHash, final int CAI, final int requestId) {
        Log.d("TestAttachMessage", "SendAttachMessage in sipmessagecontroller " + attachPath + " " + receiverRadioHash + " " + CAI);

        new Thread() {
            @Override
            public void run() {
                try {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();

                    SIPHeader header = new SIPHeader(false, true, true, false, true);
                    int reqNum = new Random().nextInt(1000000);

                    SIPTextMessage sipTextMessage = new SIPTextMessage(7);
                    sipTextMessage.attach = new AttachStruct(UUID.randomUUID().toString(), new File(attachPath).getName());

                    Log.d("TestAttachMessage", "" + sipTextMessage.attach.id + " " + sipTextMessage.attach.name);

                    stream.write(header.Render());
                    ConvertSIPData.WriteVarInt(stream, reqNum);
                    stream.write(sipTextMessage.Render());

                    File file = new File(attachPath);
                    // Builds the display text, e.g. File: "a.jpg" followed by the size string that
                    // DataSessionController derives from file.length().
                    String mText = String.format("File: \"%s\", %s", file.getName(), DataSessionController.GetStringSizeLengthFile(file.length()));

                    // The response handler uses CurrentConfig.timeout and the message's string
                    // form; the destination is looked up here and again on the next line.
                    SIPResponseDataHandler handler = new SIPResponseDataHandler(stream.toByteArray(), CurrentConfig.timeout, FileTransferService.GetAccessuarByRadioID(receiverRadioHash, CAI), reqNum, sipTextMessage.toString());
                    // Holds both the random wire number reqNum and the caller's requestId, which
                    // is also stored as text in message.data.requestId.
                    NotDeliveredFileTransferMessage message = new NotDeliveredFileTransferMessage(sipTextMessage, reqNum, attachPath, FileTransferService.GetAccessuarByRadioID(receiverRadioHash, CAI), requestId, true);
                    message.data.isTransferFile = true;
                    message.data.m_text = mText;
                    message.data.FilePath = attachPath;
                    message.data.m_chatId = receiverRadioHash;
                    message.data.CAI = CAI;
                    // These fields start the entry in the waiting, undelivered state that is
                    // persisted below.
                    message.data.fileStatus = "Waiting for response";
                    message.data.requestId = String.valueOf(requestId);
                    message.data.delivered = false;
                    // The entry is added to the pending list before the log data is saved, so it
                    // can be found there by the time the saved log shows it.
                    synchronized (notDeliveredFileTransferMessages) {
                        notDeliveredFileTransferMessages.add(message);
                    }

                    // Adds the entry's data to the shared JSON container, then writes the logs to
                    // file so the pending transfer is kept in the saved log.
                    FileTransferService.jsonObjectsDataContainer.AddJsonDataToList(message.data);
                    JsonObjectsDataContainer.SaveLogsToFile();
                } catch (IOException e) {
                    Log.d("Errors", "Error while SendingTransferMessage" + e.getMessage());
                }
            }
        }.start();
    }
}
