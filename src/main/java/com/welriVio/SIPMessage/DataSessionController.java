/*
 * Runs file transfers in both directions over a UDP session, with SIP-style requests and
 * RTP-framed data packets. To send a file, an Open request leads to an Upload request. The peer's
 * Upload reply starts SendFile on its own thread, which splits the file into blocks, queues one
 * batch of packets on the shared send queue, waits on endNotifier and then sends Finish. The
 * peer's Finish reply either lists lost blocks, which resendLostPackets queues and sends as
 * another round, or ends the transfer. To receive, CreateDownloadTask sends Open and then
 * Download; GetFile opens the file and builds a map of expected 512-byte blocks, and
 * WriteBytesToStream writes each packet at its offset, sending Close once no block is missing. The
 * instance holds one outgoing file buffer and one incoming file's state, while the static
 * endNotifier and endNotified coordinate sending threads with the queue processor and with cancel.
 */
package com.welriVio.SIPMessage;

import android.os.Environment;
import android.util.Log;
import android.util.SparseIntArray;

import com.company.product.BluetoothUnityPlayerActivity;
import com.company.product.Broadcaster;
import com.welriVio.CurrentConfig;
import com.welriVio.FIlesMessages.ByteArrayStream;
import com.welriVio.FIlesMessages.ExtensionTypes;
import com.welriVio.FIlesMessages.UDPMessageCreator;
import com.welriVio.FileTransferService;
import com.welriVio.NotificationHandlers.NotificationsHandler;
import com.welriVio.RadioFileTransfer.Icons;
import com.welriVio.RadioFileTransfer.JsonDataForLogs;
import com.welriVio.RadioFileTransfer.JsonObjectsDataContainer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.PriorityBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Класс, который занимается созданием сессии и отправкой/получением файлов 
 */
public class DataSessionController implements RespondOnMessage, CancelSessionEvents {

    /**
     * Monitor that SendFile and the resend thread wait on after their last packet is queued;
     * CancelUploadDataTransfer notifies it too, so a cancelled sender wakes up.
     */
    public static final Object endNotifier = new Object();
    /**
     * Set with endNotifier held when it is notified, so a sender that reaches its wait only after
     * the last packet went out does not wait for that notify
     */
    public static boolean endNotified = false;

    /**
     * SSRC of the current outgoing file, set when the Upload request is built; onRadioLost resets
     * it to 0 whatever SSRC was lost.
     */
    public static int CurrentSendFileCCRS = 0;
    /**
     * SSRC of the current incoming file, set when the Download request is built.
     */
    public static int CurrentGetFileCCRS = 0;

    /**
     * флаг, который говорит, что сессия окончена, и необходимо прервать
     * дальнейшую отправку файла
     */
    private boolean sessionLost = false;


    /**
     * Текущий поток для отправки файла
     */
    private ByteArrayStream currentFileStream;

    private int currentBytesReceived = 0; // Сколько байтов было получено
    private int currentGetFileLength = 0; // Длина получаемого файла

    FileOutputStream stream; // Текущий filestream для записи получаемого файла
    private FileChannel fileChannel; // Канал для позиционирования записи в файл
    /**
     * Map from byte offset to length for every incoming block not yet written; GetFile fills it,
     * WriteBytesToStream removes entries, CreateLostOffsetsMessage reports what is left, and
     * CancelDownloadDataTransfer clears it.
     */
    private SparseIntArray offsets = new SparseIntArray();
    /**
     * Посылаем сообщение, с которым подключается файл
     * @param message сообщение, к которому прикрепляем файл
     */
    public void SendOpenModeMessage(NotDeliveredFileTransferMessage message) {
        Log.d("TestAttachMessage", "Inside SendOpenModeMessage " + message.requestID);
        try {
            // Keep the id the transfer is registered under, because message.requestID is replaced
            // by the new random id below and ModifyTransferFile must find the entry by the old
            // one.
            int requestID = message.requestID;
            /// Создание сообщения
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Every request this class starts uses these same five header flags; the rendered
            // header byte is followed by the request id as a varint and then by the session
            // message.
            SIPHeader sipData = new SIPHeader(false, true, true, false, true);
            byte headerByte = sipData.Render();
            out.write(headerByte);
            // Request id in the range 0 to 9,999,999; the Open case of processDataSessionMessage
            // finds this transfer by comparing the reply's header request id with the requestID
            // stored below.
            int randomID = new Random().nextInt(10000000);
            ConvertSIPData.WriteVarInt(out, randomID);
            SIPSessionMessage sipSessionMessage = new SIPSessionMessage(16);
            sipSessionMessage.mode = ModeTypes.Open;
            sipSessionMessage.options = 0x00;
            byte[] b = sipSessionMessage.Render();
            out.write(b);
            byte[] consoleBytes = out.toByteArray();
            out.close();
            // Status and new request id are set before the entry is replaced, so that a quick
            // reply can already be matched by the new id.
            message.status = FileTransferMessageStatus.sendOpenMode;
            message.requestID = randomID;
            FileTransferService.serverContactsMessagesController.ModifyTransferFile(requestID, message);
            // Nothing else is done with the handler here, so the request goes out only through
            // what its constructor starts with these bytes, timeout, address and id.
            SIPResponseDataHandler responseHandler = new SIPResponseDataHandler(consoleBytes, CurrentConfig.timeout, message.address, randomID, sipSessionMessage.toString());
        } catch (IOException ex) {
            // The exception is only logged; if it happens before the status line, the stored
            // transfer keeps its old status and requestID.
            Log.d("Errors", "Error while sending open mode message " + ex.getMessage());
        }
    }
    /**
     * Посылаем сообщение с типом upload
     * @param message сообщение, к которому прикрепляем файл
     * @param sessionID сессия, к которой прикрепляем файл
     */
    public void SendFileUploadMessageToServer(NotDeliveredFileTransferMessage message, String sessionID) {
        Log.d("TestAttachMessage", "Inside SendFileUploadMessageToServer " + sessionID);
        try {
            /// Создание сообщения
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            SIPHeader sipData = new SIPHeader(false, true, true, false, true);
            byte headerByte = sipData.Render();
            out.write(headerByte);
            int randomID = new Random().nextInt(10000000);
            ConvertSIPData.WriteVarInt(out, randomID);
            SIPSessionMessage sipSessionMessage = new SIPSessionMessage(16);
            sipSessionMessage.mode = ModeTypes.Upload;
            // The session id comes from the peer's reply to Open and ties the later Upload,
            // Finish, Cancel and Close messages to this transfer.
            sipSessionMessage.sessionID = sessionID;
            sipSessionMessage.fileType = 0x01;
            sipSessionMessage.fileID = message.messageData.attach.id;
            // The file is measured here; SendFile reads it again and splits it into blocks, so the
            // file must not change between the two calls.
            sipSessionMessage.fileLength = (int) new File(message.filepath).length();
            // The same SSRC is stored on the transfer and in CurrentSendFileCCRS; every data
            // packet carries it as ssrcId, and onRadioLost matches transfers against it.
            sipSessionMessage.SSRC = new Random().nextInt(10000000);
            byte[] b = sipSessionMessage.Render();
            out.write(b);
            byte[] consoleBytes = out.toByteArray();
            out.close();
            message.status = FileTransferMessageStatus.sendOpenMode;
            message.fileSSRC = sipSessionMessage.SSRC;
            CurrentSendFileCCRS = sipSessionMessage.SSRC;
            // Unlike the Open and Download requests, this entry is updated under the session id,
            // which the Open handler has just set on the message.
            FileTransferService.serverContactsMessagesController.ModifyTransferFile(message.sessionID, message);
            SIPResponseDataHandler responseHandler = new SIPResponseDataHandler(consoleBytes, CurrentConfig.timeout, message.address, randomID, sipSessionMessage.toString());
        } catch (IOException ex) {
            Log.d("Errors", "Error while sending open mode message " + ex.getMessage());
        }
    }
    /**
     * Отправка файла
     */
    public void SendFile(NotDeliveredFileTransferMessage message) {
        Log.d("TestTransport", "StartSendFile");
        try {
            // The whole file is read into memory at once; the in-memory copy serves this batch and
            // the later resend rounds through currentFileStream.
            File myFile = new File(message.filepath);
            RandomAccessFile f = new RandomAccessFile(myFile, "r");
            byte[] fileBytes = new byte[(int) f.length()];
            f.readFully(fileBytes);
            f.close();
            message.data.isInProcess = true;
            JsonObjectsDataContainer.SaveLogsToFile();
            // Установка файлового стрима
            currentFileStream = new ByteArrayStream(fileBytes);
            // Разбиение файла на блоки
            message.fileLength = fileBytes.length;
            // The comparator sets the order in which poll hands blocks out, both for this batch
            // and for blocks added again by resendLostPackets.
            OffsetComparator comparator = new OffsetComparator();
            // Initial capacity is the block count plus one; the queue can still grow when lost
            // blocks are added later.
            message.fileOffsets = new PriorityBlockingQueue<>(fileBytes.length / CurrentConfig.size + 1, comparator);

            // Full blocks first. With a 2,500-byte file and a block size of 1,000, this adds (0,
            // 1000) and (1000, 1000).
            for (int i = 0; i < fileBytes.length / CurrentConfig.size; i++) {
                message.fileOffsets.put(new OffsetStruct(i * CurrentConfig.size, CurrentConfig.size));
            }
            // The tail block covers the remainder; in the same example it is (2000, 500). A file
            // whose length is an exact multiple of the size gets no tail, and an empty file gets
            // no blocks at all.
            if (fileBytes.length % CurrentConfig.size > 0) {
                message.fileOffsets.put(new OffsetStruct(fileBytes.length - fileBytes.length % CurrentConfig.size, fileBytes.length % CurrentConfig.size));
            }

            FileTransferService.serverContactsMessagesController.ModifyTransferFile(message.sessionID, message);

            // Only one batch of at most threshold blocks goes out now; the other blocks stay in
            // fileOffsets, and later rounds in resendLostPackets poll from the same queue.
            int loopCount;
            if (CurrentConfig.threshold < message.fileOffsets.size()) {
                loopCount = CurrentConfig.threshold;
            } else {
                loopCount = message.fileOffsets.size();
            }

            // Cleared before the batch is queued, so a notify left over from an earlier round or
            // transfer is not taken as the end of this one.
            endNotified = false;
            for (int i = 0; i < loopCount; i++) {
                // Checked before every block: a lost radio link (sessionLost) or removal of the
                // transfer, for example by cancel, stops the batch.
                if (!sessionLost && NotDeliveredFileTransferMessage.FindMessageBySessionID(message.sessionID) != null) {
                    OffsetStruct offstruct = message.fileOffsets.poll();
                    byte[] packetBytes = new byte[offstruct.m_length];
                    // The block is copied out of the in-memory file at its offset and length, so
                    // blocks can be sent in any order.
                    currentFileStream.SetPos(offstruct.m_offset);
                    currentFileStream.read(packetBytes);

                    Log.d("NewSystem", "Sending packet with values : " + offstruct.m_offset + ", length = " + offstruct.m_length);

                    SIPRTPHeader rtpHeader = new SIPRTPHeader();
                    // Only the last packet of the batch is marked, and its container gets true as
                    // its third argument.
                    if (i == loopCount - 1) {
                        rtpHeader.marker = 1L;
                    }
                    rtpHeader.sequenceNum = message.GetSeqNumber();
                    // The timestamp carries the block's byte offset; on the receiving side
                    // WriteBytesToStream positions the file by it and removes that offset from its
                    // missing-block map.
                    rtpHeader.timestamp = offstruct.m_offset;
                    rtpHeader.ssrcId = message.fileSSRC;

                    // Each datagram is the rendered RTP header followed by the block bytes,
                    // addressed to the transfer's address at the shared SIP port.
                    byte[] headerBytes = UDPMessageCreator.CreateSIPHeader(rtpHeader);
                    ByteBuffer buff = ByteBuffer.allocate(packetBytes.length + headerBytes.length);
                    buff.put(headerBytes);
                    buff.put(packetBytes);
                    DatagramPacket packet = new DatagramPacket(buff.array(), buff.array().length, message.address, SIPMessageController.m_port);

                    // Packets are only queued here; the data processor that owns myQueue does the
                    // sending.
                    if (rtpHeader.marker == 0L) {
                        FileTransferService.serverContactsMessagesController.sipDataProccessor.myQueue.add(new SIPSendDataTask(new SIPSendDataTaskContainer(packet, message.chatMessageID, false)));
                    } else {
                        FileTransferService.serverContactsMessagesController.sipDataProccessor.myQueue.add(new SIPSendDataTask(new SIPSendDataTaskContainer(packet, message.chatMessageID, true)));
                    }
                    Log.d("TestTransport", "SEND DATA WITH OFFSET " + CurrentConfig.size * i);
                } else {
                    // The flag is reset so the next transfer starts clean, and the shared send
                    // queue is emptied, dropping whatever is still queued in it; neither the wait
                    // nor Finish happens on this path.
                    sessionLost = false;
                    FileTransferService.serverContactsMessagesController.sipDataProccessor.myQueue.clear();
                    Log.d("TestTransport", "Session lost!");
                    return;
                }

            }

            // Wakes a thread waiting on the processor's _waiter now that the batch is queued;
            // notify wakes only one waiting thread.
            synchronized (FileTransferService.serverContactsMessagesController.sipDataProccessor._waiter) {
                FileTransferService.serverContactsMessagesController.sipDataProccessor._waiter.notify();
            }

            Log.d("TestTransport", "Send final message");


            // The wait happens only while the transfer is still listed, so a transfer removed by
            // cancel or by radio loss does not block here.
            if (NotDeliveredFileTransferMessage.FindMessageBySessionID(message.sessionID) != null) {
                synchronized (endNotifier) { // ожидание окончания отправки пакетов
                    // wait has no timeout, so the thread blocks until endNotifier is notified; an
                    // interrupt falls through to the catch block below, which only logs it.
                    if (!endNotified)
                        endNotifier.wait();
                }
            }
            Log.d("SIP", "NOTIFied END NOTIFIER!!!");
            // Checked again after waking, because cancel and radio loss also end the wait; Finish
            // goes out only if the session is still intact and the transfer is still listed.
            if (!sessionLost && NotDeliveredFileTransferMessage.FindMessageBySessionID(message.sessionID) != null) {
                Log.d("SIP", "NOTIFied AFTER SESSION LOST CHECK!!!");
                // Finish carries the full file length; the peer answers with its own Finish
                // listing the lost ranges, which the Finish case of processDataSessionMessage
                // handles.
                SIPSessionMessage sessionCloseMessage = new SIPSessionMessage(16);
                sessionCloseMessage.mode = ModeTypes.Finish;
                sessionCloseMessage.sessionID = message.sessionID;
                sessionCloseMessage.fileLength = (int) myFile.length();
                SIPHeader sipHeader2 = new SIPHeader(false, true, true, false, true);
                byte headerBytes2 = sipHeader2.Render();
                // A fresh request id for the Finish request, separate from the ones used by
                // earlier requests.
                int sipHeaderRequestID = new Random().nextInt(10000000);

                ByteArrayOutputStream closeStream = new ByteArrayOutputStream();
                closeStream.write(headerBytes2);
                ConvertSIPData.WriteVarInt(closeStream, sipHeaderRequestID);

                closeStream.write(sessionCloseMessage.Render());
                byte[] closeBytes = closeStream.toByteArray();
                closeStream.close();
                SIPResponseDataHandler sendBytesSipResponse = new SIPResponseDataHandler(closeBytes, CurrentConfig.timeout, message.address, sipHeaderRequestID, sessionCloseMessage.toString());
            } else {
                // The lost flag is cleared here as well, so a later transfer does not stop on its
                // first block.
                sessionLost = false;
                Log.d("TestTransport", "Session lost!");
            }

        } catch (IOException | InterruptedException ex) {
            Log.d("Errors", "Error on sending sip file " + ex.getMessage());
        }
    }
    /**
     * Отправляем сообщение с типом download
     * @param message сообщение, к которому прикрепляем файл
     * @param sessionID сессия, к которой прикрепляем файл
     */
    public void SendFileDownloadMessageToServer(NotDeliveredFileTransferMessage message, String sessionID) {
        Log.d("TestAttachMessage", "Inside SendFileUploadMessageToServer " + sessionID);
        try {
            // As in SendOpenModeMessage, the stored request id is the key for ModifyTransferFile;
            // here it is not replaced, so the entry keeps the id from the Open request.
            int requestID = message.requestID;
            /// Создание сообщения
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            SIPHeader sipData = new SIPHeader(false, true, true, false, true);
            byte headerByte = sipData.Render();
            out.write(headerByte);
            int randomID = new Random().nextInt(10000000);
            ConvertSIPData.WriteVarInt(out, randomID);
            SIPSessionMessage sipSessionMessage = new SIPSessionMessage(16);
            // No file length is set, because the receiver does not know it yet; the peer's
            // Download reply brings it, and GetFile sizes the block map from that value.
            sipSessionMessage.mode = ModeTypes.Download;
            sipSessionMessage.sessionID = sessionID;
            sipSessionMessage.fileType = 0x01;
            sipSessionMessage.fileID = message.messageData.attach.id;
            // The SSRC goes into CurrentGetFileCCRS for the incoming packets of this file.
            sipSessionMessage.SSRC = new Random().nextInt(10000000);
            byte[] b = sipSessionMessage.Render();
            out.write(b);
            byte[] consoleBytes = out.toByteArray();
            out.close();
            message.status = FileTransferMessageStatus.sendOpenMode;
            message.fileSSRC = sipSessionMessage.SSRC;
            CurrentGetFileCCRS = sipSessionMessage.SSRC;
            FileTransferService.serverContactsMessagesController.ModifyTransferFile(requestID, message);
            SIPResponseDataHandler responseHandler = new SIPResponseDataHandler(consoleBytes, CurrentConfig.timeout, message.address, randomID, sipSessionMessage.toString());
            
        } catch (IOException ex) {
            Log.d("Errors", "Error while sending open mode message " + ex.getMessage());
        }
    }

    /**
     * Начинаем получать файл
     */
    public void GetFile(NotDeliveredFileTransferMessage message) throws FileNotFoundException {
        Log.d("TestDownload", "Start Getting file");
        // Counters are reset first, so progress from a previous download does not carry over.
        currentGetFileLength = 0;
        currentBytesReceived = 0;

        File newFile = new File(message.filepath);
        currentGetFileLength = message.fileLength;

        Log.d("TestDownload", message.data.m_text);
        // The file is opened without append, so an existing file at this path is truncated before
        // any block arrives.
        stream = new FileOutputStream(newFile, false);
        // The channel shares its position with the stream, so moving the channel to an offset
        // makes the next stream write land at that offset.
        fileChannel = stream.getChannel();


        // The size is appended to the message text; for 1,300 bytes it adds ", 1.27Kb", since 1300
        // / 1024 ≈ 1.2695, rounded to two digits.
        message.data.m_text += String.format(", %s", GetStringSizeLengthFile(currentGetFileLength));
        message.data.isInProcess = true;
        JsonObjectsDataContainer.SaveLogsToFile();
        FileTransferService.jsonObjectsDataContainer.ModifyJsonData(message.data.requestId, message.data);
        HashMap<String, String> args = new HashMap<>();
        args.put("fileLength", String.valueOf(currentGetFileLength));
        Broadcaster.SendBroadcastCommand(FileTransferService.mContext.getApplicationContext(), "fileTransferFileLength", args);

        // Offsets left from an earlier download are dropped before the new map is built.
        offsets.clear();
        FileTransferService.receiveNotifications.updating = true;
        FileTransferService.receiveNotifications.currentFilename = newFile.getName();
        FileTransferService.receiveNotifications.currentFilePath = message.filepath;

        // Set custom notification to send
        NotificationsHandler.NotificationAction action = new NotificationsHandler.NotificationAction(0, "Cancel", FileTransferService.receiveNotifications.CreatePendingIntentForNotification("CancelByClient"));
        FileTransferService.receiveNotifications.CreateReceiveNotification("Receiving", newFile.getName(), "progress", Icons.DownloadAnim, 6269114, action);

        // Blocks are counted in fixed 512-byte steps, rounding up: a 1,300-byte file gives 2 full
        // blocks, plus 1 for the 276-byte rest, so 3 blocks.
        int lengthLoop = message.fileLength / 512;
        if (message.fileLength % 512 > 0) {
            lengthLoop++;
        }

        // The map for 1,300 bytes becomes {0: 512, 512: 512, 1024: 276}; a zero length gives an
        // empty map. Entries are removed by exact offset, so they clear only when packets start at
        // these multiples of 512.
        for (int i = 0; i < lengthLoop; i++) {
            if (i == lengthLoop - 1) {
                offsets.put(i * 512, message.fileLength - i * 512);
            } else {
                offsets.put(i * 512, 512);
            }
        }
    }

    /**
     * Функция, которая форматирует размер файла в строку (Kb, Mb, Gb)
     */
    public static String GetStringSizeLengthFile(long value) {
        // The size is turned into a float and divided by powers of 1024, and the unit is chosen by
        // the first bound it is below.
        float longValue = value;
        String strname = "";
        // Both separators are set to a dot, so the text looks the same in every locale; the comma
        // replace at the end is a second guard.
        final char dec = '.';
        final char group = '.';
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.getDefault());
        otherSymbols.setDecimalSeparator(dec);
        otherSymbols.setGroupingSeparator(group); 

        // At most two fraction digits, and trailing zeros are dropped: 1,536 bytes gives "1.5Kb"
        // and 3,145,728 bytes gives "3Mb".
        DecimalFormat df = new DecimalFormat("#.##", otherSymbols);
        df.setMaximumFractionDigits(2);
        // Anything below 1 MiB is shown in Kb, even a few bytes.
        if (longValue < 1024 * 1024) {
            strname = df.format(longValue / (1024f)) + "Kb";
        } else if (longValue < 1024 * 1024 * 1024) {
            strname = df.format(longValue / (1024f * 1024)) + "Mb";
        } else if (longValue < 1024f * 1024 * 1024 * 1024) {
            strname = df.format(longValue / (1024f * 1024 * 1024)) + "Gb";
        }
        strname = strname.replace(',', '.');
        return strname;
    }

    /**
     * Запись полученных байтов в stream
     */
    public void WriteBytesToStream(byte[] udpData) {
        // Packets are ignored while no download is open, that is before GetFile and after
        // completion or cancel, which both set the stream and channel to null.
        if (stream != null && fileChannel != null) {

            // The first 12 bytes are the RTP header; everything after them is block payload.
            byte[] headerBytes = Arrays.copyOfRange(udpData, 0, 12);
            SIPRTPHeader sipHeader = ConvertSIPData.GetSIPRTPHeader(headerBytes);
            try {
                // The file position is moved to the block's offset from the timestamp, so packets
                // can arrive in any order and still land in place.
                fileChannel.position(sipHeader.timestamp);
                if (stream != null) {
                    stream.write(Arrays.copyOfRange(udpData, 12, udpData.length), 0, udpData.length - 12);
                }
                // Progress counts every payload byte that arrives, while the missing-block map
                // changes only when an entry with exactly this offset exists.
                currentBytesReceived += udpData.length - 12;
                offsets.delete((int) sipHeader.timestamp);
                Log.d("TestSIP", "offsets count = " + offsets.size());
                // Blocks are still missing, so only the progress is updated; with 1,024 of 1,300
                // bytes in, the integer percentage is 102400 / 1300 = 78.
                if (offsets.size() > 0) {
                    FileTransferService.receiveNotifications.OnGettingProgressChanged(currentBytesReceived * 100 / currentGetFileLength);
                    // The transfer is looked up by FindMessageByUploadValue(false) rather than by
                    // session or SSRC, and without a match only the notification progress changes.
                    NotDeliveredFileTransferMessage message = NotDeliveredFileTransferMessage.FindMessageByUploadValue(false);
                    if (message == null)
                        return;
                    message.data.fileStatus = "Receiving..." + Math.round(currentBytesReceived * 100 / currentGetFileLength) + "%";
                    FileTransferService.jsonObjectsDataContainer.ModifyJsonData(String.valueOf(message.data.requestId), message.data);
                } else {
                    // The last missing block has arrived: the file is closed and the stream and
                    // channel set to null, so later duplicate packets are ignored.
                    stream.close();
                    stream = null;
                    fileChannel = null;
                    FileTransferService.receiveNotifications.FinishProgress();

                    NotDeliveredFileTransferMessage message = NotDeliveredFileTransferMessage.FindMessageByUploadValue(false);

                    if (message != null) {
                        FileTransferService.serviceNotifications.ModifyServiceNotification(message.data.m_chatId,
                                FileTransferService.receiveNotifications.currentFilename, " downloaded", " from ");
                    }

                    // The completion broadcast goes out only while the front end has focus; with
                    // no matching transfer it carries an empty JSON object.
                    if (FileTransferService.isUnityAppFocus) {
                        JSONObject sendData = new JSONObject();
                        if (message != null) {
                            try {
                                sendData.put("id", message.chatMessageID);
                                sendData.put("senderRadioID", message.data.m_chatId);
                                sendData.put("filePath", message.filepath);
                                sendData.put("fileLength", GetStringSizeLengthFile(message.fileLength));
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }

                        /// Отправка Unity сообщения
                        Broadcaster.SendBroadcastCommand(FileTransferService.mContext.getApplicationContext(), "SendUnityMessage", sendData.toString(), BluetoothUnityPlayerActivity.FinishReceiveChatMessage);
                    }
                    // Without a registered transfer there is nothing to mark as done and no
                    // address for Close, so the method ends here after the notifications.
                    if (message == null)
                        return;

                    // The log record is marked completed and saved, and the transfer is removed
                    // from the pending list before Close is sent.
                    message.data.FilePath = message.filepath;
                    message.data.fileStatus = "Receiving completed";
                    message.data.isInProcess = false;
                    message.data.m_date = System.currentTimeMillis();
                    message.data.delivered = true;

                    FileTransferService.jsonObjectsDataContainer.ModifyJsonData(String.valueOf(message.data.requestId), message.data);
                    JsonObjectsDataContainer.SaveLogsToFile();
                    FileTransferService.serverContactsMessagesController.RemoveFromNotDeliveredFileTransferMessages(message);

                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    // Close ends the session for the sender; this class's own Close case only logs
                    // it.
                    SIPSessionMessage closeMessage = createCloseSessionMessage(message);

                    SIPHeader sipData = new SIPHeader(false, true, true, false, true);
                    byte headerByte = sipData.Render();
                    out.write(headerByte);
                    int randomID = new Random().nextInt(10000000);
                    ConvertSIPData.WriteVarInt(out, randomID);

                    byte[] b = closeMessage.Render();
                    out.write(b);

                    byte[] consoleBytes = out.toByteArray();
                    out.close();

                    SIPResponseDataHandler responseHandler = new SIPResponseDataHandler(consoleBytes, CurrentConfig.timeout, message.address, randomID, closeMessage.toString());
                }
            } catch (IOException | InterruptedException ex) {
                Log.d("TestUDP", ex.getMessage());
            }
        }
    }

    /**
     * Only headers with EXT set are handled; SIPMessage supplies the extension type, and the same
     * stream is passed to the constructor for that type. Other types are dropped without a reply.
     */
    @Override
    public void onSuccess(SIPHeader sipHeader, ByteArrayStream consoleStream, InetAddress senderaddress) {
        if (sipHeader.EXT == true) {
            SIPMessage sipMessage = new SIPMessage(consoleStream, senderaddress, sipHeader);
            switch (sipMessage.m_messageType) {
                case ExtensionTypes.DataSession:
                    SIPSessionMessage sessionMessage = new SIPSessionMessage(consoleStream, senderaddress, sipHeader);
                    processDataSessionMessage(sessionMessage);
                    break;
                case ExtensionTypes.TextMessageNotify:
                    SIPTextMessageNotify messageNotify = new SIPTextMessageNotify(consoleStream, senderaddress, sipHeader);
                    processNotifyMessage(messageNotify);
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Folds the bytes big-endian into an int: {0x01, 0x02} gives 258. An empty array gives 0, and
     * with more than four bytes only the last four remain.
     */
    public int convertByteToInt(byte[] b) {
        int value = 0;
        for (int i = 0; i < b.length; i++) {
            value = (value << 8) | (b[i] & 0xFF);
        }
        return value;
    }

    @Override
    public void onError(byte[] udpresponse, String errorCode) {
        // A timeout and an error reply take different paths: a timeout reads the id straight from
        // the response bytes, and an error reply is parsed as a SIP header.
        if (errorCode.equals("Request timeout")) {
            // The first four bytes are read as a big-endian int, which is ByteBuffer's default
            // order, and used as the request id of the transfer.
            NotDeliveredFileTransferMessage message = NotDeliveredFileTransferMessage.FindMessageByID(ByteBuffer.wrap(udpresponse).getInt());
            if (message != null) {
                // The upload flag picks which notifier shows the error: the receive one for
                // downloads, the server one for uploads.
                if (!message.upload) {
                    // Set receive notification error
                    FileTransferService.receiveNotifications.ErrorNotification("Listener is not started. Cannot send message.", false);
                } else {
                    // Set send notification error
                    FileTransferService.serverNotifications.ErrorNotification("Listener is not started. Cannot send message.", false);
                } 

                JSONObject sendData = new JSONObject();
                try {
                    sendData.put("id", String.valueOf(message.chatMessageID));
                    sendData.put("terminateReason", "Request timeout");
                    sendData.put("fileName", new File(message.filepath).getName());

                    /// Отправка Unity сообщения
                    Broadcaster.SendBroadcastCommand(FileTransferService.mContext.getApplicationContext(), "SendUnityMessage", sendData.toString(), BluetoothUnityPlayerActivity.ModifyChatMessageOnCancelTransfer);
                } catch (JSONException ex) {
                    Log.d("Errors", "Error on radio file transfer timeout " + ex.getMessage());
                }

                // Removal happens under the list's own lock, the same lock used by
                // processNotifyMessage, CreateDownloadTask and onRadioLost.
                synchronized (FileTransferService.serverContactsMessagesController.notDeliveredFileTransferMessages) {
                    FileTransferService.serverContactsMessagesController.RemoveFromNotDeliveredFileTransferMessages(message);
                }
            }
                
        } else {

            // The error reply is parsed in wire order: one header byte, then the request id as a
            // varint if RID is set, then, if ERR is set, an error code varint, a text length
            // varint and that many bytes of text.
            ByteArrayStream messageStream = new ByteArrayStream(udpresponse);
            SIPHeader requestHeader = new SIPHeader((byte) messageStream.read());
            if (requestHeader.RID) {
                requestHeader.reqID.SetValue(ConvertSIPData.ReadVarInt(messageStream));
            }
            if (requestHeader.ERR) {
                requestHeader.errorCode.SetValue(ConvertSIPData.ReadVarInt(messageStream));
                int stringLength = ConvertSIPData.ReadVarInt(messageStream);
                String errorText = ConvertSIPData.convertByteArrayToString(messageStream, stringLength);
                requestHeader.errorText.SetValue(errorText);
            }
            // The transfer is found by the parsed request id; if RID was not set, the lookup uses
            // whatever value reqID holds by default.
            NotDeliveredFileTransferMessage message = NotDeliveredFileTransferMessage.FindMessageByID(requestHeader.reqID.GetValue());
            if (message != null) {
                // The record is marked both delivered and failed, with the error code as its
                // status, before the transfer is removed.
                message.data.delivered = true;
                message.data.isInProcess = false;
                message.data.isError = true;
                message.data.fileStatus = errorCode;
                FileTransferService.jsonObjectsDataContainer.ModifyJsonData(String.valueOf(message.data.requestId), message.data);

                if (FileTransferService.isUnityAppFocus) {
                    /// Отправка Unity сообщения
                    Broadcaster.SendBroadcastCommand(FileTransferService.mContext.getApplicationContext(), "SendUnityMessage", message.data.CreateJsonFromData().toString(), BluetoothUnityPlayerActivity.ModifyChatMessageOnCancelTransfer);
                }

                synchronized (FileTransferService.serverContactsMessagesController.notDeliveredFileTransferMessages) {
                    FileTransferService.serverContactsMessagesController.RemoveFromNotDeliveredFileTransferMessages(message);
                }
            }
        }
    }

    /**
     * Все сообщения с notify идут сюда, обрабатываются отсюда
     * @param messageNotify сообщение в классе
     */
    void processNotifyMessage(SIPTextMessageNotify messageNotify) {
        // Every pending transfer whose request id matches is updated, not only the first;
        // OnStatusChanged runs while the list lock is still held.
        synchronized (FileTransferService.serverContactsMessagesController.notDeliveredFileTransferMessages) {
            for (NotDeliveredFileTransferMessage message : FileTransferService.serverContactsMessagesController.notDeliveredFileTransferMessages) {
                Log.d("TestAttachMessage", "Inside notDeliveredFileMessages " + message.requestID + " " + messageNotify.sipHeader.reqID.GetValue());
                if (message.requestID == messageNotify.sipHeader.reqID.GetValue()) {
                    message.status = FileTransferMessageStatus.gotResponseToTextMessage;
                    message.OnStatusChanged(message.status);
                }
            }
        }
    }

    /**
     * Очень большая функция, которая обрабатывает входящие сообщения и команды
     */
    public void processDataSessionMessage(SIPSessionMessage message) {
        String output = "Message: " + message.toString();
        SIPLogger.getInstance().WriteToLog(output);
        Log.d("TestSIP", "ReceivedDataSessionMessage " + message.mode + " " + message.sipHeader.reqID.GetValue());
        switch (message.mode) {
            // Close from the peer changes no state here; the receiving side already cleaned up
            // before sending it.
            case ModeTypes.Close:  // Если была получена команда на закрытие
                Log.d("TestSIP", "Received close message!");
                break;
            case ModeTypes.Upload: // Если была получена команда открытия потока
            { // загрузить
                Log.d("TESTTESTTEST", "ReceivedDataSessionMessage upload: " + message.sessionID);
                // The peer's Upload reply starts the actual sending; an unknown session id is
                // ignored.
                NotDeliveredFileTransferMessage uploadMessage = NotDeliveredFileTransferMessage.FindMessageBySessionID(message.sessionID);
                if (uploadMessage != null) {
                    // SendFile waits for the last packet: not on the UDP listener's thread, which
                    // a cancel (its response handler) needs meanwhile
                    new Thread() {
                        public void run() {
                            SendFile(uploadMessage);
                        }
                    }.start();
                }
            }
            break;
            case ModeTypes.Download: { // скачать
                NotDeliveredFileTransferMessage getMessage = NotDeliveredFileTransferMessage.FindMessageBySessionID(message.sessionID);
                if (getMessage != null) {
                    try {
                        // The peer's file length is copied first, because GetFile builds the block
                        // map and the size text from it.
                        getMessage.fileLength = message.fileLength;
                        GetFile(getMessage);
                    } catch (FileNotFoundException ex) {
                        // If the file cannot be opened, the trace is printed and the transfer
                        // stays listed with no stream open, so incoming packets are ignored.
                        ex.printStackTrace();
                    }
                }
            }
            break;
            case ModeTypes.Open: // Open - создание файла и т.п.
            {
                Log.d("TESTTESTTEST", "ReceivedDataSessionMessage open: " + message.sessionID);
                // The peer's reply to Open is matched by request id, because the transfer has no
                // session id until this point.
                NotDeliveredFileTransferMessage openMessage = NotDeliveredFileTransferMessage.FindMessageByID(message.sipHeader.reqID.GetValue());
                if (openMessage != null) {
                    if (openMessage.upload) {
                        // The session id from the reply is stored before the Upload or Download
                        // request is built, since that request carries it.
                        openMessage.sessionID = message.sessionID;
                        FileTransferService.serverContactsMessagesController.ModifyTransferFile(message.sipHeader.reqID.GetValue(), openMessage);
                        SendFileUploadMessageToServer(openMessage, message.sessionID);
                    } else {
                        openMessage.sessionID = message.sessionID;
                        FileTransferService.serverContactsMessagesController.ModifyTransferFile(message.sipHeader.reqID.GetValue(), openMessage);
                        SendFileDownloadMessageToServer(openMessage, message.sessionID);
                    }
                } else {
                    Log.d("TestAttachMessage", "No such transfer message in list!");
                }
            }
            break;
            case ModeTypes.Cancel: // отмена
                Log.d("TestSIP", "Received cancel message");
                // A Cancel from the peer is matched by session id, and the upload flag picks which
                // local cleanup runs.
                NotDeliveredFileTransferMessage cancelMessage = NotDeliveredFileTransferMessage.FindMessageBySessionID(message.sessionID);
                if (cancelMessage != null) {
                    if (cancelMessage.upload) {
                        CancelUploadDataTransfer(cancelMessage);
                    } else {
                        CancelDownloadDataTransfer(cancelMessage);
                    }
                }
                break;
            case ModeTypes.Finish: // Запрос на lost data (недоставленный пакет)
            {
                NotDeliveredFileTransferMessage sendDataMessage = NotDeliveredFileTransferMessage.FindMessageBySessionID(message.sessionID);
                if (sendDataMessage != null) {
                
                    if (sendDataMessage.upload) { // Если загрузка
                        // An empty lost list means the peer has every block, so the sender closes
                        // its buffer, sends Close and marks the transfer complete.
                        if (message.lostData.size() == 0) { // если потерянных пакетов нет
                            try {
                                // The buffer is set to null, so any resend for this transfer after
                                // this point has no data to read.
                                this.currentFileStream.close();
                                currentFileStream = null;
                            } catch (IOException ex) {
                                Log.d("Errors", "Error while closing currentFileInputStream");
                            }
                            // Close goes to the sender of this Finish, not to the stored transfer
                            // address.
                            SIPSessionMessage closeMessage = createCloseSessionMessage(sendDataMessage);
                            /// Создание сообщения
                            byte b = new SIPHeader(false, true, true, false, true).Render();
                            int randomID = new Random().nextInt(10000000);
                            try {
                                ByteArrayOutputStream out = new ByteArrayOutputStream();
                                out.write(b);
                                ConvertSIPData.WriteVarInt(out, randomID);
                                out.write(closeMessage.Render());
                                byte[] consoleBytes = out.toByteArray();
                                SIPResponseDataHandler responseHandler = new SIPResponseDataHandler(consoleBytes, CurrentConfig.timeout, message.m_sender, randomID, closeMessage.toString());
                            } catch (IOException ex) {
                                Log.d("Errors", ex.getMessage());
                            }

                            Log.d("DATA", "ALL IS GOOD");
                            try {
                                // The peer id for the notification is looked up from the sender's
                                // raw address bytes.
                                FileTransferService.serviceNotifications.ModifyServiceNotification(FileTransferService.getIdByAddress(message.m_sender.getAddress()),
                                        sendDataMessage.messageData.attach.name, " uploaded", " to ");
                                FileTransferService.serverNotifications.FinishProgress();

                                FileTransferService.lastSentFilePath = sendDataMessage.filepath;
                                if (FileTransferService.isUnityAppFocus) {
                                    JSONObject sendData = new JSONObject();
                                    try {
                                        sendData.put("id", sendDataMessage.chatMessageID);
                                        sendData.put("senderRadioID", FileTransferService.getIdByAddress(message.m_sender.getAddress()));
                                        sendData.put("fileName", sendDataMessage.messageData.attach.name);
                                        sendData.put("fileLength", GetStringSizeLengthFile(sendDataMessage.fileLength));
                                        sendData.put("filePath", sendDataMessage.filepath);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }

                                    /// Отправка Unity сообщения
                                    Broadcaster.SendBroadcastCommand(FileTransferService.mContext.getApplicationContext(), "SendUnityMessage", sendData.toString(), BluetoothUnityPlayerActivity.FinishSendChatMessage);
                                }

                                sendDataMessage.data.fileStatus = "Sending completed";
                                sendDataMessage.data.isInProcess = false;
                                sendDataMessage.data.delivered = true;
                                sendDataMessage.data.m_date = System.currentTimeMillis();
                                FileTransferService.jsonObjectsDataContainer.ModifyJsonData(sendDataMessage.data.requestId, sendDataMessage.data);
                                JsonObjectsDataContainer.SaveLogsToFile();
                                // Removal comes last, after the record is saved, so the completed
                                // state is stored even if the transfer is no longer found later.
                                FileTransferService.serverContactsMessagesController.RemoveFromNotDeliveredFileTransferMessages(sendDataMessage);
                                
                            }catch (InterruptedException ex) {
                                Log.d("TESTTESTTEST", ex.getLocalizedMessage());
                            }
                        } else // Иначе досылаем потерянные пакеты
                        {

                            // Same session id as sendDataMessage, so the same transfer is looked
                            // up again.
                            NotDeliveredFileTransferMessage resendMessage = NotDeliveredFileTransferMessage.FindMessageBySessionID(message.sessionID);
                            resendLostPackets(message.lostData, resendMessage);
                        }
                    } else { // если скачивание
                        try {
                            
                            /**
                             * Отправка ответа на REQUEST, в котором указан перечень блоков, которые требуется переслать.
                             */
                            SIPSessionMessage finishMessage = CreateLostOffsetsMessage(sendDataMessage);
                            // This is a reply, not a request: the header flags differ from those
                            // of outgoing requests, and the peer's request id is echoed instead of
                            // drawing a new one.
                            SIPHeader sipHeader = new SIPHeader(true, false, true, false, true);

                            ByteArrayOutputStream out = new ByteArrayOutputStream();
                            out.write(sipHeader.Render());

                            ConvertSIPData.WriteVarInt(out, message.sipHeader.reqID.GetValue());
                            out.write(finishMessage.Render());

                            byte[] consoleBytes = out.toByteArray();
                            out.close();
                            // Send main command
                            DatagramPacket packet = new DatagramPacket(consoleBytes, consoleBytes.length, finishMessage.m_sender, SIPMessageController.m_port);
                            Log.d("TestSIP", "Sending Response " + finishMessage.m_sender.getHostAddress());

                            // Add to log
                            String logLine = "    " + new SimpleDateFormat("yyyy-MM-dd hh:mm:ss").format(new Date()) + " SEND to " + finishMessage.m_sender.getHostAddress()
                                    + ", Message: \n" + finishMessage.toString();
                            SIPLogger.getInstance().WriteToLog(logLine);
                            
                            FileTransferService.serverContactsMessagesController.client.Send(packet);
                        } catch (IOException ex) {
                            Log.d("Errors", "Error while answering finish message " + ex.getMessage());
                        }
                    }
                }
            }
            break;
        }
    }
    /**
     * Заполняем сообщение перечнем недополученных блоков, соседние блоки объединяются
     * @param sendDataMessage
     * @return сообщение с lost data
     */
    private SIPSessionMessage CreateLostOffsetsMessage(NotDeliveredFileTransferMessage sendDataMessage)
    {
        // SparseIntArray keeps its keys sorted, so the missing offsets are read in ascending order
        // and runs of adjacent blocks can be merged.
        Log.d("TestSIP", "offsets count = " + offsets.size() + offsets.toString());
        SIPSessionMessage finishMessage = new SIPSessionMessage(16);
        finishMessage.sessionID = sendDataMessage.sessionID;
        finishMessage.m_sender = sendDataMessage.address;
        finishMessage.mode = ModeTypes.Finish;
        int lengthLoop = offsets.size();
        ArrayList<SparseIntArray> compareArrays = new ArrayList<>();
        // A run goes on while the next key is exactly 512 past the current one; i moves forward
        // inside the run, so each block is counted once.
        for (int i = 0; i < lengthLoop; i++) {
            int startOffset = offsets.keyAt(i);
            int offset = startOffset;
            int length = offsets.get(offset);
            // Example: missing {0: 512, 512: 512, 2048: 300} gives the ranges (0, 1024) and (2048,
            // 300).
            while (i != offsets.size()-1 && offsets.keyAt(i + 1) == offset + 512) {
                offset += 512;
                length += offsets.get(offset);
                i++;
            }
            // A one-entry SparseIntArray serves as an offset and length pair for each merged
            // range.
            SparseIntArray sparse = new SparseIntArray();
            sparse.put(startOffset, length);
            compareArrays.add(sparse);
        }
        // When every block has arrived, lostData stays empty, and the sender's Finish handling
        // takes an empty list as completion.
        for (SparseIntArray sparr : compareArrays) {
            LostDataStruct dat = new LostDataStruct();
            dat.Offset = sparr.keyAt(0);
            dat.Length = sparr.valueAt(0);
            Log.d("TestSIP", "Creating missing offset : " + dat.Offset + " : " + dat.Length);
            finishMessage.lostData.add(dat);
        }
        Log.d("TestSIP", "ended create message with lost data size = " + finishMessage.lostData.size());
        return finishMessage;
    }
    /**
     * Создание сообщения о закрытии
     * @param message
     * @return 
     */
    private SIPSessionMessage createCloseSessionMessage(NotDeliveredFileTransferMessage message)
    {
        // Only mode, session id and address are set; callers put the header and request id in
        // front before rendering.
        SIPSessionMessage sessionMsg = new SIPSessionMessage(16);
        sessionMsg.mode = ModeTypes.Close;
        sessionMsg.sessionID = message.sessionID;
        sessionMsg.m_sender = message.address;

        return sessionMsg;
    }

    /**
     * Повторная отправка потерянных блоков
     * @param resendData перечень потерянных блоков
     * @param message передаваемый файл
     */
    public void resendLostPackets(ArrayList<LostDataStruct> resendData, final NotDeliveredFileTransferMessage message) {
        Log.d("TESTTESTTEST", "Received lost data : " + resendData.size());
        // A non-empty queue still holds blocks that were never sent; max is the offset at its
        // head, in the comparator's order.
        if (message.fileOffsets.size() > 0) {
            int max = message.fileOffsets.peek().m_offset;
            for (LostDataStruct resendStruct : resendData) {
                // Only lost ranges that start before max are queued again; the loop stops at the
                // first range starting at or after max, and later entries in resendData are not
                // examined.
                if (resendStruct.Offset < max) {
                    // A range ending below max is expanded whole; a range that reaches max is
                    // expanded with max as a limit passed to GenerateValues.
                    if (resendStruct.Offset + resendStruct.Length < max) {
                        resendStruct.GenerateValues();
                        message.fileOffsets.addAll(resendStruct.values);
                        // The sent-bytes counter is reduced by the number of blocks added again
                        // times the block size, but only when it is already at least 512.
                        if (FileTransferService.serverNotifications != null && FileTransferService.serverNotifications.sendBytes >= 512) {
                            FileTransferService.serverNotifications.sendBytes -= resendStruct.values.size() * CurrentConfig.size;
                        }
                    } else {
                        resendStruct.GenerateValues(max);
                        message.fileOffsets.addAll(resendStruct.values);
                        if (FileTransferService.serverNotifications != null && FileTransferService.serverNotifications.sendBytes >= 512) {
                            FileTransferService.serverNotifications.sendBytes -= resendStruct.values.size() * CurrentConfig.size;
                        }
                    }
                } else {
                    break;
                }
            }
        } else {
            // When no block is pending, every lost range is expanded and queued.
            for (LostDataStruct resendStruct : resendData) {
                resendStruct.GenerateValues();
                message.fileOffsets.addAll(resendStruct.values);
                if (FileTransferService.serverNotifications != null && FileTransferService.serverNotifications.sendBytes >= 512) {
                    FileTransferService.serverNotifications.sendBytes -= resendStruct.values.size() * CurrentConfig.size;
                }
            }
        }
        // The round runs on its own thread, because it waits on endNotifier; blocks are read from
        // currentFileStream, which SendFile filled.
        new Thread() {
            public void run() {
                try {
                    int loopCount;
                    // As in SendFile, at most threshold blocks are sent per round; the rest stay
                    // queued for the next Finish reply.
                    if (CurrentConfig.threshold < message.fileOffsets.size()) {
                        loopCount = CurrentConfig.threshold;
                    } else {
                        loopCount = message.fileOffsets.size();
                    }

                    // Reset before queuing, for the same reason as in SendFile.
                    endNotified = false;
                    for (int i = 0; i < loopCount; i++) {
                        // Same stop rule as in SendFile: a lost link or a removed transfer empties
                        // the shared queue and ends the round without Finish.
                        if (!sessionLost && NotDeliveredFileTransferMessage.FindMessageBySessionID(message.sessionID) != null) {
                            OffsetStruct offstruct = message.fileOffsets.poll();
                            byte[] packetBytes = new byte[offstruct.m_length];
                            currentFileStream.SetPos(offstruct.m_offset);
                            currentFileStream.read(packetBytes);

                            Log.d("NewSystem", "Sending packet with values : " + offstruct.m_offset + ", length = " + offstruct.m_length);

                            SIPRTPHeader rtpHeader = new SIPRTPHeader();
                            // The last packet of the round is marked, as in SendFile.
                            if (i == loopCount - 1) {
                                rtpHeader.marker = 1L;
                            }
                            rtpHeader.sequenceNum = message.GetSeqNumber();
                            rtpHeader.timestamp = offstruct.m_offset;
                            rtpHeader.ssrcId = message.fileSSRC;

                            byte[] headerBytes = UDPMessageCreator.CreateSIPHeader(rtpHeader);
                            ByteBuffer buff = ByteBuffer.allocate(packetBytes.length + headerBytes.length);
                            buff.put(headerBytes);
                            buff.put(packetBytes);
                            DatagramPacket packet = new DatagramPacket(buff.array(), buff.array().length, message.address, SIPMessageController.m_port);
                            if (rtpHeader.marker == 0L) {
                                FileTransferService.serverContactsMessagesController.sipDataProccessor.myQueue.add(new SIPSendDataTask(new SIPSendDataTaskContainer(packet, message.chatMessageID, false)));
                            } else {
                                FileTransferService.serverContactsMessagesController.sipDataProccessor.myQueue.add(new SIPSendDataTask(new SIPSendDataTaskContainer(packet, message.chatMessageID, true)));
                            }
                            Log.d("TestTransport", "RESEND DATA WITH OFFSET " + CurrentConfig.size * i);
                        } else {
                            sessionLost = false;
                            FileTransferService.serverContactsMessagesController.sipDataProccessor.myQueue.clear();
                            Log.d("TestTransport", "Session lost!");
                            return;
                        }

                    }

                    // Wakes a thread waiting on the processor's _waiter once the round is queued.
                    synchronized (FileTransferService.serverContactsMessagesController.sipDataProccessor._waiter) {
                        FileTransferService.serverContactsMessagesController.sipDataProccessor._waiter.notify();
                    }

                    Log.d("TestTransport", "Send final message");
                    // The wait is skipped if the transfer is gone, and skipped too if endNotified
                    // was already set.
                    if (NotDeliveredFileTransferMessage.FindMessageBySessionID(message.sessionID) != null) {
                        synchronized (endNotifier) {
                            if (!endNotified)
                                endNotifier.wait();
                        }
                    }
                    Log.d("SIP", "NOTIFied END NOTIFIER!!!");

                    // After waking, Finish is sent only if the link is still up and the transfer
                    // is still listed.
                    if (!sessionLost && NotDeliveredFileTransferMessage.FindMessageBySessionID(message.sessionID) != null) {
                        SIPSessionMessage sessionCloseMessage = new SIPSessionMessage(16);
                        sessionCloseMessage.mode = ModeTypes.Finish;
                        sessionCloseMessage.sessionID = message.sessionID;
                        // The length stored by SendFile is used, so the file is not read again.
                        sessionCloseMessage.fileLength = message.fileLength;
                        SIPHeader sipHeader2 = new SIPHeader(false, true, true, false, true);
                        byte headerBytes2 = sipHeader2.Render();
                        int sipHeaderRequestID = new Random().nextInt(10000000);

                        ByteArrayOutputStream closeStream = new ByteArrayOutputStream();
                        closeStream.write(headerBytes2);
                        ConvertSIPData.WriteVarInt(closeStream, sipHeaderRequestID);

                        closeStream.write(sessionCloseMessage.Render());
                        byte[] closeBytes = closeStream.toByteArray();
                        closeStream.close();
                        SIPResponseDataHandler sendBytesSipResponse = new SIPResponseDataHandler(closeBytes, CurrentConfig.timeout, message.address, sipHeaderRequestID, sessionCloseMessage.toString());
                    } else {
                        sessionLost = false;
                        Log.d("TestTransport", "Session lost!");
                    }
                } catch (IOException | InterruptedException ex) {
                    Log.d("Errors", "Error on sending sip file " + ex.getMessage());
                }
            }
        }.start();
    }
    /**
     * Останавливаем отправку файла
     * @param message
     */
    public void CancelUploadDataTransfer(NotDeliveredFileTransferMessage message)
    {
        Log.d("TestCancel", "canceluploaddatatransfer");
        try {
            // The queue is emptied before the waiter is woken, so the woken sender finds nothing
            // of this transfer left to send.
            FileTransferService.serverContactsMessagesController.sipDataProccessor.myQueue.clear();
            // Setting endNotified under the lock also releases a sender that reaches its wait
            // later; notify wakes only one waiting thread.
            synchronized (DataSessionController.endNotifier) {
                DataSessionController.endNotified = true;
                DataSessionController.endNotifier.notify();
            }
            // A Cancel request goes out only if a session exists; before the Open reply there is
            // no session id to send.
            if (message.sessionID != null) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                SIPHeader sipData = new SIPHeader(false, true, true, false, true);
                byte headerByte = sipData.Render();
                SIPSessionMessage textMessage = new SIPSessionMessage(16);
                textMessage.mode = ModeTypes.Cancel;
                textMessage.sessionID = message.sessionID;
                textMessage.reason = "Cancelled by sender";
                out.write(headerByte);
                // This request id is drawn from 0 to 999,999, a smaller range than the other
                // requests use.
                int genRandomID = new Random().nextInt(1000000);
                ConvertSIPData.WriteVarInt(out, genRandomID);
                byte[] dataBytes = textMessage.Render();
                out.write(dataBytes);
                byte[] b = out.toByteArray();
                out.close();
                new SIPResponseDataHandler(b, CurrentConfig.timeout, message.address, genRandomID, textMessage.toString());
            }

            // The sent-bytes counter is reset, so a later upload's progress starts from zero.
            FileTransferService.serverNotifications.sendBytes = 0;
            FileTransferService.serverNotifications.ErrorNotification("Cancelled by sender", false);
            if (FileTransferService.isUnityAppFocus) {
                JSONObject sendData = new JSONObject();
                try {
                    File f = new File(message.filepath);

                    sendData.put("id", message.chatMessageID);
                    sendData.put("fileName", f.getName());
                    sendData.put("terminateReason", "Cancelled by sender");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                /// Отправка Unity сообщения
                Broadcaster.SendBroadcastCommand(FileTransferService.mContext.getApplicationContext(), "SendUnityMessage", sendData.toString(), BluetoothUnityPlayerActivity.ModifyChatMessageOnCancelTransfer);
            }

            message.data.fileStatus = "Cancelled by sender";
            message.data.isInProcess = false;
            message.data.m_date = System.currentTimeMillis();
            message.data.isError = true;
            FileTransferService.jsonObjectsDataContainer.ModifyJsonData(String.valueOf(message.chatMessageID), message.data);
            // The transfer is removed last; this stops a sender that is still looping, since each
            // block first checks that the transfer is listed.
            FileTransferService.serverContactsMessagesController.RemoveFromNotDeliveredFileTransferMessages(message);
        } catch (IOException ex) {
            Log.d("Errors", "Error on sending cancel message " + ex.getMessage());
        }
    }

    /**
     * Отмена загрузки
     * @param message 
     */
    public void CancelDownloadDataTransfer(NotDeliveredFileTransferMessage message)
    {
        try {
            // All receive state is reset, and the stream and channel set to null, so packets still
            // arriving are ignored by WriteBytesToStream.
            currentGetFileLength = 0;
            currentBytesReceived = 0;
            offsets.clear();
            if (stream != null)
                stream.close();
            stream = null;
            fileChannel = null;
            // As with upload cancel, the peer gets a Cancel only when a session id exists.
            if (message.sessionID != null) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                SIPHeader sipData = new SIPHeader(false, true, true, false, true);
                byte headerByte = sipData.Render();
                SIPSessionMessage textMessage = new SIPSessionMessage(16);
                textMessage.mode = ModeTypes.Cancel;
                textMessage.sessionID = message.sessionID;
                textMessage.reason = "Передача прервана пользователем";
                out.write(headerByte);
                int genRandomID = new Random().nextInt(1000000);
                ConvertSIPData.WriteVarInt(out, genRandomID);
                byte[] dataBytes = textMessage.Render();
                out.write(dataBytes);
                byte[] b = out.toByteArray();
                out.close();
                SIPResponseDataHandler handler = new SIPResponseDataHandler(b, CurrentConfig.timeout, message.address, genRandomID, textMessage.toString());
            }
            if (FileTransferService.isUnityAppFocus) {
                JSONObject sendData = new JSONObject();
                try {
                    sendData.put("id", message.chatMessageID);
                    File f = new File(message.filepath);
                    sendData.put("fileName", f.getName());
                    sendData.put("terminateReason", "Cancelled by recipient");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                /// Отправка Unity сообщения
                Broadcaster.SendBroadcastCommand(FileTransferService.mContext.getApplicationContext(), "SendUnityMessage", sendData.toString(), BluetoothUnityPlayerActivity.ModifyChatMessageOnCancelTransfer);
            }
            // The receive notification changes to cancelled before the record is updated and the
            // transfer removed.
            FileTransferService.receiveNotifications.ChangeNotificationToCancelled(true);
            message.data.fileStatus = "Cancelled by recipient";
            message.data.isInProcess = false;
            message.data.m_date = System.currentTimeMillis();
            message.data.isError = true;
            FileTransferService.jsonObjectsDataContainer.ModifyJsonData(String.valueOf(message.chatMessageID), message.data);
            FileTransferService.serverContactsMessagesController.RemoveFromNotDeliveredFileTransferMessages(message);
        } catch (IOException ex) {
            Log.d("Errors", "Error on sending cancel message " + ex.getMessage());
        }
    }

    /**
     * Sets up an incoming file from a text message with an attachment, registers it and starts the
     * Open request.
     */
    public void CreateDownloadTask(SIPTextMessage fileMessage, JsonDataForLogs logData) {
        File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // Only the last path part of the attachment name is kept, so the file always goes straight
        // into the public Downloads folder; a file there with the same name is truncated when
        // GetFile opens it.
        String newFilePath = new File(downloadsDir, new File(fileMessage.attach.name).getName()).getPath();
        // The transfer is keyed by the text message's request id and marked as a download;
        // requestId must be numeric, or Integer.valueOf throws.
        NotDeliveredFileTransferMessage message = new NotDeliveredFileTransferMessage(fileMessage, fileMessage.sipHeader.reqID.GetValue(), newFilePath, fileMessage.m_sender, Integer.valueOf(logData.requestId), false);
        message.data = logData;
        // Adding happens under the list lock, because the other threads go through this list under
        // the same lock.
        synchronized (FileTransferService.serverContactsMessagesController.notDeliveredFileTransferMessages) {
            FileTransferService.serverContactsMessagesController.notDeliveredFileTransferMessages.add(message);
        }
        FileTransferService.jsonObjectsDataContainer.AddJsonDataToList(logData);
        JsonObjectsDataContainer.SaveLogsToFile();
        // Open is sent last, after the transfer is listed, so the reply can already be matched.
        SendOpenModeMessage(message);
    }

    @Override
    public void onRadioLost(int ssrc) {
        Log.d("TestTransport", "SESSION LOST!!");
        // The flag is seen by the next block check in a sending loop, which clears it again; the
        // send SSRC is reset no matter which SSRC was lost.
        sessionLost = true;
        CurrentSendFileCCRS = 0;
        synchronized (FileTransferService.serverContactsMessagesController.notDeliveredFileTransferMessages) {
            for (Iterator<NotDeliveredFileTransferMessage> it = FileTransferService.serverContactsMessagesController.notDeliveredFileTransferMessages.iterator(); it.hasNext();) {
                NotDeliveredFileTransferMessage msg = it.next();
                // Every listed transfer with the lost SSRC is removed, and NotifyWaitor is called
                // once for each.
                if (ssrc == msg.fileSSRC) {
                    it.remove();
                    FileTransferService.Instance.NotifyWaitor();
                }
            }
        }
    }

    /**
     * Nothing to release here; receive state is reset only on completion or by
     * CancelDownloadDataTransfer.
     */
    @Override
    public void onTerminate() {
    }
}
