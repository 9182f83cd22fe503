/*
 * Receives raw packets from the network and dispatches them. Packets for which GetRTPHeaderValue
 * returns nonzero go to the shared data session controller, either as a radio-lost signal or as
 * stream bytes. All other packets are parsed as a SIP header byte, an optional request id,
 * optional error fields, and then an extension message. Accepted extension messages are kept in an
 * instance list, so a repeated request id is dropped; the only reply to a repeat is a new
 * acknowledgement when it is confirmable. Each message type is handed on: data-session finish
 * messages go to the controller, config and event keys go out as JSON broadcasts, text messages go
 * to the UI, notifications and possibly a download task, and delivery notices go to the
 * pending-message list. Acknowledgements and errors are encoded and sent on their own threads.
 */
package com.welriVio.SIPMessage;

import android.os.Environment;
import android.util.Log;

import com.Tms.CAINetwork;
import com.Tms.Messages.TMSSimpleTextMessage;
import com.company.product.Broadcaster;
import com.company.product.NotificationUtilites;
import com.company.product.Preferences;
import com.welriVio.FIlesMessages.ByteArrayStream;
import com.welriVio.FIlesMessages.ExtensionTypes;
import com.welriVio.FileTransferService;
import com.welriVio.Interfaces.ReceivedMessagesListener;
import com.welriVio.RadioFileTransfer.ConvertData;
import com.welriVio.RadioFileTransfer.JsonDataForLogs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;

import org.json.JSONArray;

public class SIPMessageListener implements ReceivedMessagesListener {

    public static String APP_NAME = "RalsaRen Bluetooth Messenger";
    @Override
    public void OnMessageReceived(byte[] bytes, InetAddress m_sender) {
        Log.d("TestSIPConnection", "Received bytes from address = " + m_sender.getHostAddress());
        // A nonzero value selects the RTP path. Zero falls through to SIP parsing, so a SIP header
        // byte must yield zero here.
        long isRTP = ConvertData.GetRTPHeaderValue(bytes, 0, 1);
        if(isRTP != 0){
            Log.d("TestSIPConnection", "Got RTP message");
            SIPLogger.getInstance().WriteToLog("Got RTP message");
            // A packet of exactly 12 bytes is only an RTP fixed header with no payload, and it is
            // read as a control signal. When its ssrcId equals the ccrs of the file currently
            // being sent, the controller is told the radio was lost; any other ssrcId is ignored.
            // Longer packets are treated as payload.
            if(bytes.length == 12){
                SIPRTPHeader sipRtpHeader = ConvertSIPData.GetSIPRTPHeader(bytes);
                if(sipRtpHeader.ssrcId == DataSessionController.CurrentSendFileCCRS){
                    FileTransferService.serverContactsMessagesController.dataSessionController.onRadioLost((int) sipRtpHeader.ssrcId);
                }
            }else{
                // Payload bytes are written only while the controller has an open stream;
                // otherwise they are dropped without any reply.
                if(FileTransferService.serverContactsMessagesController.dataSessionController.stream != null){
                    FileTransferService.serverContactsMessagesController.dataSessionController.WriteBytesToStream(bytes);
                }
            }
        }
        else {
            Log.d("TestSIPConnection", "Got SIP message");
            ByteArrayStream byteArrayStream = new ByteArrayStream(bytes);
            // ByteArrayStream.read returns an int, which is narrowed to the single flag byte that
            // SIPHeader decodes.
            SIPHeader sipHeader = new SIPHeader((byte) byteArrayStream.read());
            if (sipHeader.RID) {
                // The request id is a variable-length integer. It sits before the error fields in
                // the stream, so it must be read first.
                int dataValue = ConvertSIPData.ReadVarInt(byteArrayStream);
                sipHeader.reqID.SetValue(dataValue);
            }
            if (sipHeader.ERR) {
                // The error fields arrive as code, then text length in bytes, then that many text
                // bytes. Consuming all three keeps the stream aligned for the extension body.
                int dataValue = ConvertSIPData.ReadVarInt(byteArrayStream);
                int dataSize = ConvertSIPData.ReadVarInt(byteArrayStream);
                sipHeader.errorCode.SetValue(dataValue);
                sipHeader.errorText.SetValue(ConvertSIPData.convertByteArrayToString(byteArrayStream, dataSize));
            }

            if (sipHeader.EXT) {
                // The generic message supplies m_messageType for the switch and the request id for
                // duplicate detection. The typed messages below are built from the same stream
                // with the same header.
                SIPMessage message = new SIPMessage(byteArrayStream, m_sender, sipHeader);
                boolean messageAlreadyExist = false;
                // Duplicates are detected by request id only, across every message in
                // receivedMessages. Nothing in this class removes entries, so any later message
                // that reuses an id counts as a repeat.
                for (SIPMessage receivedMessage : receivedMessages) {
                    if(receivedMessage.sipHeader.reqID.GetValue() == message.sipHeader.reqID.GetValue()){
                        messageAlreadyExist = true;
                        Log.d("TestSIP", "Message with reqid = " + message.sipHeader.reqID.GetValue() + " exist!");
                    }
                }
                // a sender repeats a confirmable message whose acknowledgement it missed
                if (messageAlreadyExist) {
                    if (sipHeader.CON)
                        SendAcknowledge(sipHeader.reqID.GetValue(), m_sender);
                    return;
                }
                // The message is recorded before dispatch, so messages that a case below ignores
                // or rejects still count for later duplicate checks.
                receivedMessages.add(message);
                Log.d("TestSIP", "gotMessage = " + message.m_messageType +", header reqID = " + message.sipHeader.reqID.GetValue());
                switch (message.m_messageType) {
                    case ExtensionTypes.DataSession: {
                        SIPSessionMessage sipSessionMessage = new SIPSessionMessage(byteArrayStream, m_sender, sipHeader);
                        // Only Finish mode is acted on, and only for a known session that is a
                        // download (upload false). A Finish for an unknown or uploading session is
                        // ignored. This case never sends an acknowledgement.
                        if(sipSessionMessage.mode == ModeTypes.Finish) {
                            NotDeliveredFileTransferMessage msg = NotDeliveredFileTransferMessage.FindMessageBySessionID(sipSessionMessage.sessionID);
                            if (msg == null || msg.upload) {
                                break;
                            }
                            SIPLogger.getInstance().WriteToLog("Message: " +sipSessionMessage.toString());
                            Log.d("TestSIP", "Received DataSession Message in SIPMessageListener");
                            FileTransferService.serverContactsMessagesController.dataSessionController.processDataSessionMessage(sipSessionMessage);
                        }
                        break;
                    }
                    case ExtensionTypes.ConfigChanged: {
                        SIPConfigChangedMessage sipConfigChangedMessage = new SIPConfigChangedMessage(byteArrayStream, m_sender, sipHeader);
                        // A user-name tag with an empty value is not treated as a configuration
                        // update. Instead it becomes a CheckForDisconnect broadcast carrying the
                        // sender's server id. It gets no acknowledgement, even when CON is set.
                        if(sipConfigChangedMessage.hasUserNameTag && sipConfigChangedMessage.userName.equals("")) {
                            String serverId = String.valueOf(CAINetwork.getIdByAddress(sipConfigChangedMessage.m_sender));
                            HashMap<String, String> result = new HashMap<>();
                            result.put("serverId", serverId);
                            Log.d("CheckForDisconnect", "Received CheckForDisconnect in java");
                            Broadcaster.SendBroadcastCommand(FileTransferService.mContext, "CheckForDisconnect", result);
                            break;

                        }
                        // Each key struct becomes one JSON object. The array is wrapped by string
                        // concatenation into an object whose single field, keys, holds it, so two
                        // keys give an array of two objects under keys.
                        HashMap<String, String> result = new HashMap<>();
                        JSONArray jsonArray = new JSONArray();
                        for (int keyIndex = 0; keyIndex < sipConfigChangedMessage.keys.size(); keyIndex++) {
                            jsonArray.put(sipConfigChangedMessage.keys.get(keyIndex).createJsonFromStruct());
                        }
                        String keysJson = "{\"keys\" : ";
                        keysJson += jsonArray.toString();
                        keysJson += "}";
                        result.put("keys", keysJson);
                        Broadcaster.SendBroadcastCommand(FileTransferService.mContext.getApplicationContext(), "configChanged", result);
                        if (sipHeader.CON) {
                            SendAcknowledge(sipHeader.reqID.GetValue(), m_sender);
                        }
                        break;
                    }
                    // The encoding matches ConfigChanged, but the result is broadcast as
                    // receivedEvent and there is no empty-user-name special case.
                    case ExtensionTypes.Event: {
                        SIPEventMessage sipEventMessage = new SIPEventMessage(byteArrayStream, m_sender, sipHeader);
                        HashMap<String, String> result = new HashMap<>();
                        JSONArray jsonArray = new JSONArray();
                        for (int keyIndex = 0; keyIndex < sipEventMessage.keys.size(); keyIndex++) {
                            jsonArray.put(sipEventMessage.keys.get(keyIndex).createJsonFromStruct());
                        }
                        String keysJson = "{\"keys\" : ";
                        keysJson += jsonArray.toString();
                        keysJson += "}";
                        result.put("keys", keysJson);
                        Broadcaster.SendBroadcastCommand(FileTransferService.mContext.getApplicationContext(), "receivedEvent", result);
                        if (sipHeader.CON) {
                            SendAcknowledge(sipHeader.reqID.GetValue(), m_sender);
                        }
                        break;
                    }
                    case ExtensionTypes.TextMessage: {
                        Log.d("TestSIP", "ReceivedTextMessage from server contact");
                        SIPTextMessage sipTextMessage = new SIPTextMessage(byteArrayStream, m_sender, sipHeader);

                        Log.d("TestSIP", "text message = " + sipTextMessage.ToString());
                        // Log entry for the text itself. Chat id and sender both come from the
                        // sender's address. requestId is a random value from 0 to 999999,
                        // unrelated to the SIP request id.
                        JsonDataForLogs dataForLogs = new JsonDataForLogs();
                        dataForLogs.isTransferFile = false;
                        dataForLogs.m_chatId = FileTransferService.getIdByAddress(m_sender.getAddress());
                        dataForLogs.m_text = sipTextMessage.text;
                        Random random = new Random();
                        dataForLogs.requestId = String.valueOf(random.nextInt(1000000));
                        dataForLogs.m_sender = new JsonDataForLogs.Participant(FileTransferService.getIdByAddress(m_sender.getAddress()),
                                String.valueOf(FileTransferService.getIdByAddress(m_sender.getAddress())));
                        dataForLogs.m_date = System.currentTimeMillis();

                        JsonDataForLogs dataForFileLogs = null;
                        // With an attachment, the name is first reduced to its final path element,
                        // so a/b/c.txt becomes c.txt. The file is then looked up directly in the
                        // public Downloads directory.
                        if(sipTextMessage.attach != null){
                            sipTextMessage.attach.name = fileNameOnly(sipTextMessage.attach.name);
                            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + File.separator + sipTextMessage.attach.name);
                            if (!file.exists() || file.isDirectory()) {
                                Log.d("TestCopy", "No such file");
                            } else {
                                // prefix the name with "(n)" until it no longer clashes with an existing download
                                String originalName = sipTextMessage.attach.name;
                                // Example: for report.pdf, with report.pdf and (1)report.pdf
                                // already present, the loop tries (1)report.pdf, then
                                // (2)report.pdf, and stops there. The prefix always goes in front
                                // of the whole original name, extension included.
                                int iteration = 1;
                                while (file.exists() && !file.isDirectory()) {
                                    sipTextMessage.attach.name = String.format("%s%s", String.format("(%d)", iteration), originalName);
                                    file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + File.separator + sipTextMessage.attach.name);
                                    iteration++;
                                }
                            }

                            // A second log entry stands for the pending file transfer, marked in
                            // process with status Waiting for response. It is created whether or
                            // not the name had to change.
                            dataForFileLogs = new JsonDataForLogs();
                            dataForFileLogs.isTransferFile = true;
                            dataForFileLogs.isInProcess = true;
                            dataForFileLogs.m_chatId = FileTransferService.getIdByAddress(m_sender.getAddress());
                            dataForFileLogs.m_text = String.format("File: \"%s\"", sipTextMessage.attach.name);
                            dataForFileLogs.requestId = String.valueOf(random.nextInt(1000000));
                            dataForFileLogs.m_sender = new JsonDataForLogs.Participant(FileTransferService.getIdByAddress(m_sender.getAddress()),
                                    String.valueOf(FileTransferService.getIdByAddress(m_sender.getAddress())));
                            dataForFileLogs.m_date = System.currentTimeMillis();
                            dataForFileLogs.fileStatus = "Waiting for response";
                        }
                        // The text entry is broadcast to the UI first, whatever the focus state
                        // and whether or not there is an attachment.
                        Broadcaster.SendBroadcastCommand(FileTransferService.mContext.getApplicationContext(), "SendUnityMessage", dataForLogs.CreateJsonFromData().toString(), "GotServerMessage");
                        // When the UI is not focused, the message is also stored through
                        // Preferences and a notification is shown. MessageID reuses the SIP
                        // request id, and the notification is built from the received list after
                        // AddTextMessage has run.
                        if (!FileTransferService.isUnityAppFocus) {
                            TMSSimpleTextMessage simpleMessage = new TMSSimpleTextMessage();
                            simpleMessage.MessageID = sipHeader.reqID.GetValue();




                            simpleMessage.setMessageText(sipTextMessage.text);
                            simpleMessage.setSender(m_sender);
                            simpleMessage.setDate(new Date());
                            simpleMessage.setSenderEndPoint(new InetSocketAddress(m_sender, SIPMessageController.m_port));

                            Preferences.AddTextMessage(FileTransferService.mContext.getApplicationContext(), simpleMessage);
                            NotificationUtilites.getInstance().ShowNewMessageNotification(Preferences.GetRecievedMessages(FileTransferService.mContext.getApplicationContext()));
                            Preferences.AddMessage(FileTransferService.mContext.getApplicationContext(), simpleMessage);
                        }
                        // Only one incoming download may be pending at a time. With none pending,
                        // a download task is created, the file entry is broadcast, a sound plays
                        // and a CON message is acknowledged. With one pending, a message for the
                        // same attachment id gets no reply at all, and one for a different
                        // attachment gets error 603 and no acknowledgement.
                        if(dataForFileLogs != null){
                            if(NotDeliveredFileTransferMessage.FindMessageByUploadValue(false) == null){
                                FileTransferService.serverContactsMessagesController.dataSessionController.CreateDownloadTask(sipTextMessage, dataForFileLogs);
                                Broadcaster.SendBroadcastCommand(FileTransferService.mContext.getApplicationContext(), "SendUnityMessage", dataForFileLogs.CreateJsonFromData().toString(), "GotServerMessage");
                                FileTransferService.soundManager.PlayAudio();
                                if (sipHeader.CON) {
                                    SendAcknowledge(sipHeader.reqID.GetValue(), m_sender);
                                }
                            }
                            else{
                                boolean correctFile = NotDeliveredFileTransferMessage.FindMessageByUploadValue(false).messageData.attach.id.equals(sipTextMessage.attach.id);
                                if(!correctFile){
                                    SendError(sipTextMessage.requestID, sipHeader.reqID.GetValue(), m_sender, "Please try later. Too many transfers now", 603);
                                }
                            }


                        } else{
                            // A plain text without an attachment plays the sound and is
                            // acknowledged when CON is set.
                            FileTransferService.soundManager.PlayAudio();
                            if (sipHeader.CON) {
                                SendAcknowledge(sipHeader.reqID.GetValue(), m_sender);
                            }
                        }
                        String date = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss").format(new Date());
                        String callerIp = m_sender.getHostAddress();
                        String logMessage = "    " + date + " RECEIVED from " + callerIp + ", Message: " + "\n" + sipTextMessage.toString();
                        SIPLogger.getInstance().WriteToLog(logMessage);
                        break;
                    }
                    case ExtensionTypes.TextMessageNotify: {
                        Log.d("TestSIP", "ReceivedNotifyTextMessage");
                        SIPTextMessageNotify sipTextMessageNotify = new SIPTextMessageNotify(byteArrayStream, m_sender, sipHeader);
                        GetResultMessage(sipTextMessageNotify);
                        break;
                    }
                    default:
                        //received not executable message
                        Log.d("TestSIP", "Received not executable message type");
                        break;
                }
            }
        }
    }

    /**
     * Every extension message accepted by OnMessageReceived, kept per listener instance for
     * duplicate detection. It is a plain ArrayList with no locking, so it relies on
     * OnMessageReceived not running on several threads at once.
     */
    private ArrayList<SIPMessage> receivedMessages = new ArrayList<>();

    /**
     * Returns the last element of a path, so ../x/photo.jpg gives photo.jpg; a null name is
     * returned as null.
     */
    private static String fileNameOnly(String name) {
        if (name == null) {
            return null;
        }
        return new File(name).getName();
    }

    /**
     * Resolves pending text containers whose requestID equals the notify's requestID. Each match
     * gets its result and is removed, then the delivery sound plays and the service waiter is
     * woken. notifyType 2 means success with an empty reason; any other type means failure with
     * the notify's reason. Every matching container is resolved, not just the first one.
     */
    private void GetResultMessage(SIPTextMessageNotify messageNotify) {

        Log.d("TestSIP","Got notify message FileTransferService.serverContactsMessagesController.notDeliveredMessages " + FileTransferService.serverContactsMessagesController.notDeliveredMessages.size());
        Log.d("TestAttachMessage","Inside GetResultMessage " + FileTransferService.serverContactsMessagesController.notDeliveredFileTransferMessages.size());
        String message = "Message: " + messageNotify.toString();
        SIPLogger.getInstance().WriteToLog(message);
        // The list is changed while holding its own monitor. Code elsewhere that modifies it
        // without that monitor could break this iteration.
        synchronized (FileTransferService.serverContactsMessagesController.notDeliveredMessages) {
            if (FileTransferService.serverContactsMessagesController.notDeliveredMessages.size() > 0) {
                Iterator<NotDeliveredMessagesContainer> containerIterator = FileTransferService.serverContactsMessagesController.notDeliveredMessages.iterator();
                while (containerIterator.hasNext()) {
                    NotDeliveredMessagesContainer container = containerIterator.next();
                    if (container.requestID == messageNotify.requestID) {
                        boolean status = false;
                        String reason = "";
                        if (messageNotify.notifyType == 2) {
                            status = true;
                        } else
                            reason = messageNotify.reason;
                        container.DeliverResult(status, reason);
                        // Removing through the iterator keeps the loop from failing with
                        // ConcurrentModificationException.
                        containerIterator.remove();
                        FileTransferService.soundManager.PlayDeliverAudio();
                        FileTransferService.Instance.NotifyWaitor();
                    }
                }
            }
        }
        Log.d("TestSIP", "Got notify message: " + messageNotify.ToString());
    }

    /**
     * Builds an acknowledgement packet: a rendered SIPHeader with fixed flags, followed by the
     * echoed request id as a varint. It is sent on a new thread so the receive path does not wait
     * on sending. Failures are only logged and never retried.
     */
    private void SendAcknowledge(final int value, final InetAddress sender) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                Log.d("TestSIP", "Sending ack message, got values request header = " + value);
                try {
                    ByteArrayOutputStream resultStream = new ByteArrayOutputStream();
                    SIPHeader requestHeader = new SIPHeader(true, false, true, false, true);
                    resultStream.write(requestHeader.Render());
                    ConvertSIPData.WriteVarInt(resultStream, value);

                    byte[] customHeader = resultStream.toByteArray();
                    resultStream.close();
                    String date = new SimpleDateFormat("yyyy-mm-dd hh:mm:ss").format(new Date());
                    String callerIp = sender.getHostAddress();
                    String message ="RTP HEADER VALUES: TRUE, FALSE, TRUE, FALSE, TRUE; id =" + value;
                    message = "    " + date + " SEND ack to " + callerIp + ", Message: " + "\n" + message;
                    SIPLogger.getInstance().WriteToLog(message);
                    FileTransferService.serverContactsMessagesController.SendSIPMessage(customHeader, sender);
                } catch (Exception e) {
                    Log.d("Errors", "Error while sending ack message " + e.getMessage());
                }
            }
        };
        thread.start();
    }

    /**
     * Encodes the header, then reqID, error code and text byte length as varints, then the raw
     * text bytes. This is the same order OnMessageReceived parses for the ERR fields. The length
     * counts bytes rather than characters, so multibyte text still decodes to the right size.
     */
    private void SendError(final int requestID, final int reqID, final InetAddress sender, final String error, final int errorCode) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                Log.d("TestSIP", "Sending error message, error = " + error +", error code = " + errorCode );
                try {
                    ByteArrayOutputStream resultStream = new ByteArrayOutputStream();
                    SIPHeader sipHeader = new SIPHeader(true, false, true, true, false);
                    resultStream.write(sipHeader.Render());
                    ConvertSIPData.WriteVarInt(resultStream, reqID);
                    ConvertSIPData.WriteVarInt(resultStream, errorCode);
                    byte [] errorTextBytes = error.getBytes();
                    ConvertSIPData.WriteVarInt(resultStream, errorTextBytes.length);
                    resultStream.write(errorTextBytes);
                    byte[] customHeader = resultStream.toByteArray();
                    resultStream.close();
                    String date = new SimpleDateFormat("yyyy-mm-dd hh:mm:ss").format(new Date());
                    String callerIp = sender.getHostAddress();
                    String message ="reqid = "+ reqID + " error code = " + errorCode + " errorText = " + error;
                    message = "    " + date + " SEND error to " + callerIp + ", Message: " + "\n" + message;
                    SIPLogger.getInstance().WriteToLog(message);
                    FileTransferService.serverContactsMessagesController.SendSIPMessage(customHeader, sender);
                } catch (Exception e) {
                    Log.d("Errors", "Error while sending ack message " + e.getMessage());
                }
            }
        };
        thread.start();
    }
}
