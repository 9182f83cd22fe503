/*
 * Shows the progress of an incoming file as notification 2 and broadcasts that progress to the
 * app. CreateReceiveNotification posts a notification and starts a thread. While updating is true,
 * the thread re-posts the current builder with a percent bar every 1200 ms, and
 * OnGettingProgressChanged supplies that percent. FinishProgress, ChangeNotificationToCancelled
 * and ErrorNotification clear updating and post a final notification that replaces the progress
 * one.
 */
package com.welriVio.NotificationHandlers;

import android.app.Notification;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.company.product.Broadcaster;
import com.welriVio.FileTransferService;
import com.welriVio.RadioFileTransfer.Constants;
import com.welriVio.RadioFileTransfer.Icons;

import java.util.HashMap;

public class ReceiveNotificationHandler extends NotificationsHandler {

    /**
     * Used as the title of the completion, cancel and error notifications.
     */
    public String currentFilename;
    public String currentFilePath;
    /**
     * Percent drawn by the refresh thread; reset to 0 each time a thread starts.
     */
    private int m_progress;

    public ReceiveNotificationHandler(Context mContext) {
        super(mContext);
    }
    /**
     * Loop condition of every refresh thread this instance starts. The finish, cancel and error
     * methods set it false and nothing in this class sets it back to true, so any thread started
     * afterwards exits at once.
     */
    public boolean updating = true;


    /**
     * Last builder made by CreateReceiveNotification. The refresh thread reads this field on each
     * pass, so a newly created notification is what it re-posts next.
     */
    public Notification.Builder receiveBuilder;

    /**
     * Builds and posts notification 2: currentSubtext becomes the title, currentText becomes the
     * body and expanded text, and a non-null action adds one button.
     */
    public void CreateReceiveNotification(String currentText, String currentSubtext, String stringCat, Icons icon, int color, NotificationAction action)
    {
        Notification notification;
        Log.d("TestUDP", "Creating notification");
        // From O on, the builder needs the channel ID, and category, color and group are set
        // without version checks.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            receiveBuilder = new Notification.Builder(mContext, channel.getId())
                    .setContentTitle(currentSubtext)
                    .setCategory(stringCat)
                    .setSmallIcon(Icons.GetIconByName(icon))
                    .setContentText(currentText)
                    .setColor(color)
                    .setOnlyAlertOnce(true)
                    .setStyle(new Notification.BigTextStyle().bigText(currentText))
                    .setWhen(System.currentTimeMillis())
                    .setGroup("com.android.fts")
                    .setShowWhen(true);

            if(action!=null)
            {
                receiveBuilder.addAction(action.ConvertToAction());
            }
            notification = receiveBuilder.build();
        }
        else
        {
            // Legacy builder: category and color are set only from Lollipop on, and the group only
            // from Nougat on.
            receiveBuilder = new Notification.Builder(mContext);
            receiveBuilder
                    .setContentTitle(currentSubtext)
                    .setSmallIcon(Icons.GetIconByName(icon))
                    .setContentText(currentText)
                    .setOnlyAlertOnce(true)
                    .setStyle(new Notification.BigTextStyle().bigText(currentText))
                    .setWhen(System.currentTimeMillis())
                    .setShowWhen(true);
            if(android.os.Build.VERSION.SDK_INT >=android.os.Build.VERSION_CODES.LOLLIPOP)
            {
                receiveBuilder.setCategory(stringCat);
                receiveBuilder.setColor(color);
            }
            if(android.os.Build.VERSION.SDK_INT >=android.os.Build.VERSION_CODES.N)
            {

                receiveBuilder.setGroup("com.android.fts");
            }
            if(action!=null)
                receiveBuilder.addAction(action.mIcon, action.mText, action.mPendingIntent);
            notification = receiveBuilder.build();

        }
        // Posting at ID 2 replaces any earlier receive notification; every call also starts
        // another refresh thread.
        m_Manager.notify(2, notification);
        StartUpdateNotificationThread();

    }

    /**
     * bytes is used as the percent itself. It is stored for the refresh thread and broadcast as
     * "fileTransferProgress" with upload set to false.
     */
    @Override
    public void OnGettingProgressChanged(int bytes) {
        m_progress = bytes;
        HashMap<String, String> pairs = new HashMap<>();
        pairs.put("upload", String.valueOf(false));
        pairs.put("progress", String.valueOf(m_progress));
        Broadcaster.SendBroadcastCommand(FileTransferService.mContext.getApplicationContext(), "fileTransferProgress",
                pairs);
    }

    @Override
    void StartUpdateNotificationThread() {
        // Resets the shown percent so a new notification starts its bar at 0.
        m_progress = 0;

        // The thread polls instead of posting on every progress call, so the notification is
        // re-posted about once per 1200 ms; setOnlyAlertOnce keeps these re-posts from alerting
        // again.
        Thread updateThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (updating)
                {
                    synchronized (this)
                    {
                        // Nothing is posted until both the manager and a builder exist, but the
                        // sleep below still paces the loop.
                        if(m_Manager!=null && receiveBuilder!=null) {

                            receiveBuilder.setProgress(100, m_progress, false);
                            // With m_progress at 42, the bar shows 42 of 100 and the subtext reads
                            // 42%.
                            String progress = String.valueOf(m_progress) + "%";
                            receiveBuilder.setSubText(progress);
                            m_Manager.notify(2, receiveBuilder.build());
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
     * After the base wait, updating is cleared so the refresh thread exits on its next check. The
     * completion notice with its Open button then replaces notification 2, and a sound plays.
     */
    public void FinishProgress()
    {
        try {
            super.FinishProgress();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        updating = false;
        m_progress = 0;
        // The Open button's intent sends OPEN_RECEIVED_FILE to FileTransferService with a fresh
        // request code.
        NotificationAction openAction = new NotificationAction(0, "Open", CreatePendingIntentForNotification(OPEN_RECEIVED_FILE));
        CreateReceiveNotification("Receiving completed",currentFilename, "msg", Icons.DownloadEnded , Constants.TEMPNOTIFICATION_COLOR, openAction);
        FileTransferService.soundManager.PlayAudio();
    }

    /**
     * isServer chooses which side the text names; both cases post a red notice with no button.
     */
    @Override
    public void ChangeNotificationToCancelled(boolean isServer) {
        updating = false;
        if(isServer)
            CreateReceiveNotification("Transfer failed. Cancelled by recipient", currentFilename,"err", Icons.Error, 0xFFFF0000, null);
        else
            CreateReceiveNotification("Transfer failed. Cancelled by sender", currentFilename,"err", Icons.Error, 0xFFFF0000, null);
    }

    /**
     * Puts "Transfer failed. " before message; the sound plays only when isServer is true.
     */
    public void ErrorNotification(String message, boolean isServer) {
        updating = false;
        CreateReceiveNotification("Transfer failed. " + message, currentFilename,"err", Icons.Error, 0xFFFF0000, null);
        if(isServer)
            FileTransferService.soundManager.PlayAudio();
    }
}
