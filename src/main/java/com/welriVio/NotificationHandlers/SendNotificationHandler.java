/*
 * Shows an outgoing file's progress as notification 1 and passes each progress step to broadcasts
 * and stored chat records. OnSendingProgressChanged adds each chunk to sendBytes and turns the
 * total into a percent capped at 99. It broadcasts that percent and writes "Sending...N%" into the
 * matching not-delivered message and task JSON. A thread started by CreateSendNotification
 * re-posts the builder with the percent every 1200 ms. It runs until a finish, cancel or error
 * method clears updating and posts the final notification.
 */
package com.welriVio.NotificationHandlers;

import android.app.Notification;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.company.product.BluetoothUnityPlayerActivity;
import com.company.product.Broadcaster;
import com.welriVio.FileTransferService;
import com.welriVio.RadioFileTransfer.Constants;
import com.welriVio.RadioFileTransfer.Icons;
import com.welriVio.RadioFileTransfer.TaskInfoContainer;
import com.welriVio.SIPMessage.NotDeliveredFileTransferMessage;

import java.util.HashMap;

import org.json.JSONObject;

public class SendNotificationHandler extends NotificationsHandler {
    /**
     * Running total of bytes sent and the numerator of the percent; it grows on every progress
     * call and FinishProgress resets it to 0.
     */
    public int sendBytes = 0;
    /**
     * Percent drawn by the refresh thread and sent in broadcasts. OnSendingProgressChanged keeps
     * it at 99 or below, and it resets to 0 whenever a refresh thread starts.
     */
    private int m_progress;

    /**
     * Last builder from CreateSendNotification; the refresh thread reads this field on each pass.
     */
    public Notification.Builder sendBuilder;

    public String currentFilePath;
    /**
     * Title of the completion, cancel and error notifications.
     */
    public String currentFileName;

    public SendNotificationHandler(Context MyContext) {
        super(MyContext);
    }


    /**
     * Same layout as the receive notification, but posted at ID 1 and paired with its own refresh
     * thread.
     */
    public void CreateSendNotification(String currentText, String currentSubtext, String stringCat, Icons icon, int color, NotificationAction action)
    {
        Notification notification;
        Log.d("TestUDP", "Creating send notification");
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            sendBuilder = new Notification.Builder(mContext, channel.getId())
                    .setContentTitle(currentSubtext)
                    .setCategory(stringCat)
                    .setSmallIcon(Icons.GetIconByName(icon))
                    .setContentText(currentText)
                    .setColor(color)
                    .setOnlyAlertOnce(true)
                    .setStyle(new Notification.BigTextStyle().bigText(currentText))
                    .setWhen(System.currentTimeMillis())
                    .setShowWhen(true)
                    .setGroup("com.android.fts");
            if(action!=null)
                sendBuilder.addAction(action.ConvertToAction());
            notification = sendBuilder.build();
            notification.when = System.currentTimeMillis();
        }
        else
        {
            sendBuilder = new Notification.Builder(mContext);
            sendBuilder
                    .setContentTitle(currentSubtext)
                    .setSmallIcon(Icons.GetIconByName(icon))
                    .setContentText(currentText)
                    .setOnlyAlertOnce(true)
                    .setStyle(new Notification.BigTextStyle().bigText(currentText))
                    .setWhen(System.currentTimeMillis())
                    .setShowWhen(true);
            if(android.os.Build.VERSION.SDK_INT >=android.os.Build.VERSION_CODES.LOLLIPOP)
            {
                sendBuilder.setCategory(stringCat);
                sendBuilder.setColor(color);
            }
            if(android.os.Build.VERSION.SDK_INT >=android.os.Build.VERSION_CODES.N)
            {

                sendBuilder.setGroup("com.android.fts");
            }
            if(action!=null)
                sendBuilder.addAction(action.mIcon, action.mText, action.mPendingIntent);
            notification = sendBuilder.build();
        }
        // ID 1 keeps the send notification apart from the receive one at ID 2. Each call replaces
        // it and starts another refresh thread.
        m_Manager.notify(1, notification);
        StartUpdateNotificationThread();
    }

    /**
     * Loop condition of the refresh threads. The finish, cancel and error methods clear it, and
     * nothing in this class sets it back to true.
     */
    public boolean updating = true;
    @Override
    void StartUpdateNotificationThread() {
        // Starting a thread resets the percent, so a new send notification begins at 0 while
        // sendBytes keeps its total.
        m_progress = 0;

        // Polls every 1200 ms instead of posting on each chunk, which limits notification updates;
        // setOnlyAlertOnce keeps the re-posts silent.
        Thread updateThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (updating)
                {
                    synchronized (this)
                    {
                        // Nothing is posted until both exist, but the sleep below still paces the
                        // loop.
                        if(m_Manager!=null && sendBuilder!=null)
                        {
                            sendBuilder.setProgress(100, m_progress, false);
                            String progress = String.valueOf(m_progress) + "%";
                            sendBuilder.setSubText(progress);
                            m_Manager.notify(1, sendBuilder.build());
                        }
                        try {
                            Thread.sleep(1200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                }
            }
        });
        updateThread.start();
    }

    /**
     * bytes is the size of the latest chunk, not a total. For example, chunks of 300, 300 and 400
     * against a 1000-byte file give 30, then 60, then 100 capped to 99, so 100 never appears here.
     */
    @Override
    public void OnSendingProgressChanged(int bytes, int chatID, boolean FromNotDelivered) {
        sendBytes += bytes;
        // For resends of not-delivered messages the total comes from that message's fileLength. If
        // no message matches chatID, the percent keeps its previous value.
        if(FromNotDelivered)
        {
            NotDeliveredFileTransferMessage notDeliveredMessage = NotDeliveredFileTransferMessage.FindMessageByChatID(chatID);
            if(notDeliveredMessage!=null)
                m_progress = Math.min(99,  Math.round(sendBytes *100 / notDeliveredMessage.fileLength));
        }
        else {
            // Same percent and cap of 99, measured against FileTransferService.fileBytes.length.
            m_progress = Math.min(99, Math.round(sendBytes * 100 / FileTransferService.fileBytes.length));
        }

        HashMap<String, String> pairs = new HashMap<>();
        pairs.put("upload", String.valueOf(true));
        pairs.put("progress", String.valueOf(m_progress));
        pairs.put("id", String.valueOf(chatID));
        Broadcaster.SendBroadcastCommand(FileTransferService.mContext.getApplicationContext(), "fileTransferProgress",
                pairs);

        // Runs only for first-time sends while FileTransferService.isUnityAppFocus is set. The
        // JSON carries the chat ID, the sender radio ID found from the task's address, the percent
        // and the file path.
        if(FileTransferService.isUnityAppFocus && !FromNotDelivered ) {
            JSONObject object = new JSONObject();
            try {
                object
                        .put("id", chatID)
                        .put("senderRadioID", FileTransferService.getIdByAddress(TaskInfoContainer.GetTaskByID(chatID).address.getAddress()))
                        .put("progress", m_progress)
                        .put("filePath", TaskInfoContainer.GetTaskByID(chatID).jsonData.FilePath);

            } catch (Exception ex) {
                // Any exception, such as a missing task for chatID, is logged, and the object is
                // still broadcast with whatever keys were put before it.
                ex.printStackTrace();
            }
            Broadcaster.SendBroadcastCommand(mContext.getApplicationContext(), "SendUnityMessage", object.toString(), BluetoothUnityPlayerActivity.UpdateSendChatMessage);
        }
        // Runs whatever the value of FromNotDelivered. A stored not-delivered message for chatID
        // gets the "Sending...N%" status, is marked in process and is saved under its
        // chatMessageID.
        NotDeliveredFileTransferMessage notDeliveredMessage = NotDeliveredFileTransferMessage.FindMessageByChatID(chatID);
        if(notDeliveredMessage!=null) {
            notDeliveredMessage.data.fileStatus = "Sending..." + m_progress + "%";
            notDeliveredMessage.data.isInProcess = true;
            FileTransferService.jsonObjectsDataContainer.ModifyJsonData(String.valueOf(notDeliveredMessage.chatMessageID), notDeliveredMessage.data);
        }
        // The active task for chatID, if there is one, gets the same status plus the current time
        // in m_date and is saved under its m_id.
        TaskInfoContainer task = TaskInfoContainer.GetTaskByID(chatID);
        if(task!=null) {
            task.jsonData.fileStatus = "Sending..." + m_progress + "%";
            task.jsonData.isInProcess = true;
            task.jsonData.m_date = System.currentTimeMillis();
            FileTransferService.jsonObjectsDataContainer.ModifyJsonData(String.valueOf(task.m_id), task.jsonData);

        }
    }

    /**
     * Waits 100 ms in the base and clears updating so the refresh thread exits on its next check.
     * It zeroes sendBytes for the next file and replaces notification 1 with a completion notice.
     * That notice's Open button sends OPEN_SENT_FILE to FileTransferService, and the delivery
     * sound then plays.
     */
    @Override
    public void FinishProgress() {
        try {
            super.FinishProgress();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        updating = false;
        sendBytes = 0;
        NotificationAction openAction = new NotificationAction(0, "Open", CreatePendingIntentForNotification(OPEN_SENT_FILE));

        CreateSendNotification("Sending completed", currentFileName,"msg", Icons.UploadEnded , Constants.TEMPNOTIFICATION_COLOR, openAction);
        FileTransferService.soundManager.PlayDeliverAudio();
    }

    /**
     * isServer true names the recipient and false names the sender; both post a red notice with no
     * button and no sound.
     */
    @Override
    public void ChangeNotificationToCancelled(boolean isServer) {
        updating = false;
        if(isServer)
            CreateSendNotification("Cancelled by recipient", currentFileName,"err", Icons.Error, 0xFFFF0000, null);
        else
            CreateSendNotification("Cancelled by sender", currentFileName,"err", Icons.Error, 0xFFFF0000, null);
    }

    /**
     * Logs message, posts it after "Transfer failed. ", and plays the delivery sound only when
     * isServer is true.
     */
    public void ErrorNotification(String message, boolean isServer) {
        updating = false;
        Log.d("TestUDP", message);
        CreateSendNotification("Transfer failed. " + message, currentFileName,"err", Icons.Error, 0xFFFF0000, null);
        if(isServer)
            FileTransferService.soundManager.PlayDeliverAudio();
    }
}
