/*
 * Base class for the notification handlers. The constructor fetches the system NotificationManager
 * and, on Android O and later, creates the minimum-importance "FTS" channel whose ID the
 * subclasses' O builders need. It also builds PendingIntents that send a button's action string
 * back to FileTransferService, looks up drawables by name and formats timestamps. Its progress and
 * cancel hooks do nothing here and are overridden by subclasses. NotificationAction carries one
 * button's icon, label and intent.
 */
package com.welriVio.NotificationHandlers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.welriVio.FileTransferService;
import com.welriVio.Interfaces.UpdateCurrentProgress;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class NotificationsHandler implements UpdateCurrentProgress {

    /**
     * Button description kept in plain fields, so pre-O builders can pass icon, text and intent to
     * addAction separately while O and later use ConvertToAction.
     */
    public static class NotificationAction
    {
        public NotificationAction(int p_icon, CharSequence p_text, PendingIntent p_pendingIntent)
        {
            mIcon = p_icon;
            mText = p_text;
            mPendingIntent = p_pendingIntent;
        }
        int mIcon = 0 ;
        CharSequence mText = "";
        PendingIntent mPendingIntent = null;

        public int getIcon()
        {
            return mIcon;
        }

        public CharSequence getText()
        {
            return mText;
        }

        public PendingIntent getPendingIntent()
        {
            return mPendingIntent;
        }

        Notification.Action ConvertToAction()
        {
            return new Notification.Action(mIcon, mText, mPendingIntent);
        }
    }

    /**
     * Action strings set on intents sent to FileTransferService; the send and receive handlers use
     * OPEN_SENT_FILE and OPEN_RECEIVED_FILE for their completion buttons.
     */
    public final static String CANCEL_BY_CLIENT_ACTION = "CancelByClient";
    public final static String CANCEL_BY_SERVER_ACTION = "CancelBySender";
    public final static String OPEN_SENT_FILE = "OpenSentFile";
    public final static String OPEN_RECEIVED_FILE = "OpenReceivedFile";
    /**
     * Used by ServiceNotificationHandler. The other handlers post at the fixed IDs 1, 2 and 3, so
     * each handler replaces only its own notification.
     */
    public int NOTIFICATION_ID = 543;
    public NotificationManager m_Manager;

    Context mContext;
    /**
     * Set only on Android O and later; subclass builders read channel.getId() only in their O
     * branches.
     */
    NotificationChannel channel;

    NotificationsHandler(Context MyContext)
    {
        mContext = MyContext;
        m_Manager = (NotificationManager)mContext.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from O on; IMPORTANCE_MIN is the lowest visible importance and makes
        // no sound.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            channel =
                    new NotificationChannel("FTS", "FTSChannel", NotificationManager.IMPORTANCE_MIN);
            channel.setDescription("sendnotification.channel_1");
            m_Manager.createNotificationChannel(channel);
            channel.setShowBadge(false);
        }
    }

    /**
     * Waits 100 ms. Subclass overrides call this first, before stopping their refresh thread and
     * posting the completion notice.
     */
    public void FinishProgress() throws InterruptedException {
        Log.d("TestUDP","Finish progress notification");
        Thread.sleep(100);
    }

    /**
     * Does nothing here; the send and receive handlers override it to start their progress refresh
     * threads.
     */
    void StartUpdateNotificationThread()
    {

    }

    public void ChangeNotificationToCancelled(boolean isServer) {

    }

    /**
     * Formats the current local time as month/day/year with 24-hour time, followed by a trailing
     * space so text appended after it stays separated.
     */
    String getCurrentTimeStamp()
    {
        DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss ");
        Date date = new Date();
        return dateFormat.format(date);
    }

    /**
     * Empty default. ReceiveNotificationHandler overrides this receive-side hook, and
     * SendNotificationHandler overrides the send-side one below.
     */
    @Override
    public void OnGettingProgressChanged(int bytes) {

    }

    @Override
    public void OnSendingProgressChanged(int bytes, int chatID, boolean FromNotDelivered) {

    }

    /**
     * Incremented before each PendingIntent, so every intent this instance builds gets a distinct
     * request code and is not merged with an earlier one.
     */
    public int requestCodes = 0;
    public PendingIntent CreatePendingIntentForNotification(String Action)
    {
        Intent notificationIntent = new Intent(mContext, FileTransferService.class);
        notificationIntent.setAction(Action);
        requestCodes++;
        return PendingIntent.getService(mContext, requestCodes,
                notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * Resolves a drawable resource ID by name in the app's package; Resources.getIdentifier
     * returns 0 when no such drawable exists.
     */
    public int getIcon(String icon)
    {
        return mContext.getResources().getIdentifier(icon, "drawable", mContext.getPackageName());
    }
}
