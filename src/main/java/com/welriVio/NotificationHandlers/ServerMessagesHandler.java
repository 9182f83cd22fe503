/*
 * Shows incoming text messages as notification 3. CreateMessageNotification starts a fresh
 * notification and keeps its text and builder. ModifyTextNotification then appends text to that
 * same notification and replaces its tap intent. CreatePendingIntentForTextNotification builds
 * that tap intent, which carries "Radio" and "Message" extras to FileTransferService.
 */
package com.welriVio.NotificationHandlers;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.welriVio.FileTransferService;
import com.welriVio.RadioFileTransfer.Icons;

import java.util.HashMap;

public class ServerMessagesHandler extends NotificationsHandler {

    public Notification.Builder textBuilder;
    /**
     * Accumulated body text: CreateMessageNotification replaces it and ModifyTextNotification
     * appends to it.
     */
    public String currentText = "";

    public ServerMessagesHandler(Context MyContext) {
        super(MyContext);
    }

    /**
     * Must run before ModifyTextNotification, which uses textBuilder without a null check. On O
     * and later, intent is set as the tap action here; the legacy branch leaves it unset until
     * ModifyTextNotification.
     */
    public void CreateMessageNotification(String text, String subtext, String stringCat, Icons icon, int color, PendingIntent intent)
    {
        currentText = text;
        Notification myNotification;
        Log.d("TestUDP", "Creating notification");
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            textBuilder = new Notification.Builder(mContext, channel.getId())
                    .setContentTitle(subtext)
                    .setCategory(stringCat)
                    .setSmallIcon(Icons.GetIconByName(icon))
                    .setContentText(currentText)
                    .setColor(color)
                    .setContentIntent(intent)
                    .setStyle(new Notification.BigTextStyle().bigText(currentText))
                    .setGroup("com.android.fts")
                    .setShowWhen(true);

            myNotification = textBuilder.build();
        }
        else
        {
            textBuilder = new Notification.Builder(mContext);
            textBuilder.setContentTitle(subtext)
                    .setSmallIcon(Icons.GetIconByName(icon))
                    .setContentText(currentText)
                    .setOnlyAlertOnce(true)
                    .setStyle(new Notification.BigTextStyle().bigText(currentText));
            if(android.os.Build.VERSION.SDK_INT >=android.os.Build.VERSION_CODES.LOLLIPOP)
            {
                textBuilder.setCategory(stringCat);
                textBuilder.setColor(color);
            }
            if(android.os.Build.VERSION.SDK_INT >=android.os.Build.VERSION_CODES.N)
            {
                textBuilder.setGroup("com.android.fts");
            }
            myNotification = textBuilder.build();
        }
        m_Manager.notify(3, myNotification);

    }

    /**
     * Appends text with no separator, so callers add any newline themselves; for example, "Hi"
     * followed by "\nBye" gives "Hi\nBye".
     */
    public void  ModifyTextNotification(String text, PendingIntent intent)
    {
        currentText += text;
        textBuilder.setContentText(currentText);
        textBuilder.setContentIntent(intent);
        textBuilder.setStyle(new Notification.BigTextStyle().bigText(currentText));
        // same id as CreateMessageNotification, so the message notification is updated in place
        m_Manager.notify(3, textBuilder.build());
    }

    /**
     * Copies only the "Radio" and "Message" entries of extras, and a missing key gives a null
     * extra. Each call takes a new request code from the counter shared with
     * CreatePendingIntentForNotification, and FLAG_UPDATE_CURRENT refreshes the extras of a
     * matching intent.
     */
    public PendingIntent CreatePendingIntentForTextNotification(String Action, HashMap<String, String> extras)
    {
        Intent notificationIntent = new Intent(mContext, FileTransferService.class);
        notificationIntent.setAction(Action);
        notificationIntent.putExtra("Radio", extras.get("Radio"));
        notificationIntent.putExtra("Message", extras.get("Message"));
        requestCodes++;
        return PendingIntent.getService(mContext, requestCodes, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
