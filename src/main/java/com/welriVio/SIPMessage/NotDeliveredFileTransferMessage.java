/*
 * State of a single file transfer, kept in a shared list on the server contacts controller and
 * looked up by request id, session id, chat message id or direction. Building one registers a new
 * log entry with the JSON data container and sets the status to sendAttatch. Each static finder
 * holds the list's own monitor while scanning and returns the first match or null.
 */
package com.welriVio.SIPMessage;

import android.util.Log;

import com.welriVio.FileTransferService;
import com.welriVio.RadioFileTransfer.JsonDataForLogs;

import java.net.InetAddress;
import java.util.concurrent.PriorityBlockingQueue;

public class NotDeliveredFileTransferMessage
{
    public SIPTextMessage messageData;
    public int requestID;
    public String filepath;
    public String sessionID;
    /**
     * Queue of chunk offset and size entries ordered by priority.
     */
    public PriorityBlockingQueue<OffsetStruct> fileOffsets;
    public boolean upload = false;
    FileTransferMessageStatus status;
    public int fileLength;
    public String fileID;
    public InetAddress address;
    public int chatMessageID;
    public int seqNumber = 0;
    public JsonDataForLogs data;
    public int fileSSRC;

    public NotDeliveredFileTransferMessage(SIPTextMessage data, int id, String filepath, InetAddress radioAddress, int chatMessageID, boolean upload)
    {
        messageData = data;
        requestID = id;
        this.filepath = filepath;
        this.status = FileTransferMessageStatus.sendAttatch;
        this.address = radioAddress;
        this.chatMessageID = chatMessageID;
        this.upload = upload;
        this.data = new JsonDataForLogs();
        // The log entry becomes visible to the container as soon as the object exists, before any
        // message is sent.
        FileTransferService.jsonObjectsDataContainer.AddJsonDataToList(this.data);
    }

    /**
     * Acts on the status passed in rather than the stored one, and does not change the stored
     * status. Only gotResponseToTextMessage does anything: it sends the open mode message for this
     * transfer; every other value is ignored.
     */
    public void OnStatusChanged(FileTransferMessageStatus messageStatus)
    {
        Log.d("TestAttachMessage", "Inside OnStatusChanged ");
        switch (messageStatus)
        {
            case gotResponseToTextMessage:
                FileTransferService.serverContactsMessagesController.dataSessionController.SendOpenModeMessage(this);
                break;
        }
    }

    public static NotDeliveredFileTransferMessage FindMessageByID(int ID)
    {
        // Locking the list object keeps the scan consistent only with writers that lock the same
        // object.
        synchronized (FileTransferService.serverContactsMessagesController.notDeliveredFileTransferMessages)
        {
            for (NotDeliveredFileTransferMessage message : FileTransferService.serverContactsMessagesController.notDeliveredFileTransferMessages)
            {
                Log.d("TestCancel", "FindMessageByID" + message.requestID + " " + ID);
                if (message.requestID == ID)
                {
                    return message;
                }
            }
        }
        return null;
    }

    public static NotDeliveredFileTransferMessage FindMessageBySessionID(String sessionID)
    {
        synchronized (FileTransferService.serverContactsMessagesController.notDeliveredFileTransferMessages)
        {
            for (NotDeliveredFileTransferMessage message : FileTransferService.serverContactsMessagesController.notDeliveredFileTransferMessages)
            {
                if (message.sessionID != null && message.sessionID.equals(sessionID))
                    return message;
            }
        }
        return null;
    }

    public static NotDeliveredFileTransferMessage FindMessageByChatID(int chatMessageID)
    {
        synchronized (FileTransferService.serverContactsMessagesController.notDeliveredFileTransferMessages)
        {
            for (NotDeliveredFileTransferMessage message : FileTransferService.serverContactsMessagesController.notDeliveredFileTransferMessages)
            {
                if (message.chatMessageID == chatMessageID)
                    return message;
            }
        }
        return null;
    }

    /**
     * Returns the first transfer in the given direction, true for upload; with several of the same
     * direction, list order decides which one is returned.
     */
    public static NotDeliveredFileTransferMessage FindMessageByUploadValue(boolean val)
    {
        synchronized (FileTransferService.serverContactsMessagesController.notDeliveredFileTransferMessages)
        {
            for (NotDeliveredFileTransferMessage message : FileTransferService.serverContactsMessagesController.notDeliveredFileTransferMessages)
            {
                if (message.upload == val) return message;
            }
        }
        return null;
    }

    /**
     * Returns the current value and then increments it, so the first call gives 0 and the next
     * gives 1.
     */
    public int GetSeqNumber()
    {
        return seqNumber++;
    }
}
