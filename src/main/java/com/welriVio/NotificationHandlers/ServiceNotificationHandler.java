/*
 * Keeps a quiet status notification at NOTIFICATION_ID that logs transfers as a growing list of
 * lines. CreateServiceNotification builds and posts it, returns the Notification and stores the
 * builder. ModifyServiceNotification must be called after that, because it appends a timestamped
 * line to currentServiceText and re-posts through the stored builder.
 */
package com.welriVio.NotificationHandlers;

import android.app.Notification;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.welriVio.RadioFileTransfer.Icons;
import com.motorola.Console;

public class ServiceNotificationHandler extends NotificationsHandler {


    /**
     * Set by CreateServiceNotification and reused by ModifyServiceNotification, which needs it to
     * be non-null.
     */
    private Notification.Builder serviceBuilder;

    /**
     * Every line appended since this handler was created. CreateServiceNotification does not clear
     * it, so each update shows the whole history.
     */
    private String currentServiceText = "";

    public ServiceNotificationHandler(Context MyContext) {
        super(MyContext);
    }

    /**
     * Built not to alert: showWhen is false in both branches. On O it uses the minimum-importance
     * channel with GROUP_ALERT_SUMMARY; on older versions it uses minimum priority, and from
     * Lollipop on also clears the sound and defaults.
     */
    public Notification CreateServiceNotification(String currentText, String header, String stringCat, Icons icon, int color)
    {
        Notification notification;
        Log.d("TestUDP", "Creating notification");

        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            serviceBuilder = new Notification.Builder(mContext, channel.getId())
                    .setContentTitle(header)
                    .setCategory(stringCat)
                    .setSmallIcon(Icons.GetIconByName(icon))
                    .setContentText(currentText)
                    .setColor(color)
                    .setOnlyAlertOnce(true)
                    .setStyle(new Notification.BigTextStyle().bigText(currentText))
                    .setWhen(System.currentTimeMillis())
                    .setShowWhen(false)
                    .setGroup("com.android.fts")
                    .setGroupAlertBehavior(Notification.GROUP_ALERT_SUMMARY);

            notification = serviceBuilder.build();
        }
        else
        {
            serviceBuilder = new Notification.Builder(mContext);
            serviceBuilder
                    .setContentTitle(header)
                    .setSmallIcon(Icons.GetIconByName(icon))
                    .setContentText(currentText)
                    .setOnlyAlertOnce(true)
                    .setStyle(new Notification.BigTextStyle().bigText(currentText))
                    .setWhen(System.currentTimeMillis())
                    .setShowWhen(false)
                    .setPriority(Notification.PRIORITY_MIN);
            if(android.os.Build.VERSION.SDK_INT >=android.os.Build.VERSION_CODES.LOLLIPOP)
            {
                serviceBuilder.setCategory(stringCat);
                serviceBuilder.setColor(color);
                serviceBuilder.setSound(null, null);
                serviceBuilder.setDefaults(0);
            }
            if(android.os.Build.VERSION.SDK_INT >=android.os.Build.VERSION_CODES.N)
            {

                serviceBuilder.setGroup("com.android.fts");
            }
            notification = serviceBuilder.build();
        }
        Console.WriteLine("Notification Sound notifying!!! service ftc");
        // Re-posting at the same ID replaces the earlier status notification; the same object is
        // also returned to the caller.
        m_Manager.notify(NOTIFICATION_ID, notification);

        return notification;

    }

    /**
     * Sleeps 100 ms between building the text and posting it, and passes InterruptedException on
     * to the caller.
     */
    public void ModifyServiceNotification(int radioID, String fileName, String message, String sign) throws InterruptedException {
        Log.d("TestUDP", "Modifying Service Notification");
        String currentTime = getCurrentTimeStamp();
        // With sign "->", radioID 7, fileName "a.txt" and message "Sent", this appends the timestamp,
        // then ->7 "a.txt" sent and a newline.
        currentServiceText+=(currentTime + sign + radioID + " \"" + fileName + "\" " + message.toLowerCase() + "\n");
        Thread.sleep(100);
        serviceBuilder.setContentText(currentServiceText);
        serviceBuilder.setStyle(new Notification.BigTextStyle().bigText(currentServiceText));
        m_Manager.notify(NOTIFICATION_ID, serviceBuilder.build());
    }

    @Override
    public int getIcon(String icon1) {
        return super.getIcon(icon1);
    }
}
