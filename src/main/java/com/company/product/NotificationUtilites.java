/*
 * Builds and posts the app's radio-status and incoming-message notifications through one static
 * Context and NotificationManager. InitializeInstance must run before anything else: it stores the
 * context and manager that every other method reads, and getInstance returns null until then. Each
 * Show method makes PendingIntents aimed at BluetoothUnityPlayerActivity or TMSService, wraps
 * button intents in NotificationAction, hands them to CreateNotification or
 * CreateVibrationNotification, and posts the result. The four status notifications share
 * TMSService.NOTIFICATION_ID, so each one replaces whichever status is showing. Message
 * notifications use their own ids, and ClearPush removes them.
 */
package com.company.product;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.Tms.CAINetwork;
import com.Tms.Messages.TMSSimpleTextMessage;
import com.motorola.Console;

import java.net.Inet4Address;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NotificationUtilites {

    /**
     * Chooses the component a PendingIntent starts: Activity opens BluetoothUnityPlayerActivity
     * and Service delivers the intent to TMSService.
     */
    enum ActionType{Activity, Service};

    /**
     * These strings are used as Intent actions. Because every PendingIntent here but the
     * new-message ones uses request code 0, the action is what keeps one button's PendingIntent
     * apart from another's.
     */
    public static String NOTIFICATION_FLAG_CONNECT = "NOTIFICATION_FLAG_CONNECT";
    public static String NOTIFICATION_FLAG_DESTROY_SELF = "NOTIFICATION_FLAG_DESTROY_SELF";
    public static String NOTIFICATION_FLAG_RECONNECT_SEARCHING = "NOTIFICATION_FLAG_RECONNECT_SEARCHING";
    public static String NOTIFICATION_FLAG_CANCEL_SEARCHING = "NOTIFICATION_FLAG_CANCEL_SEARCHING";
    public static String NOTIFICATION_FLAG_DISCONNECT_PAN = "NOTIFICATION_FLAG_DISCONNECT_PAN";
	public static String NOTIFICATION_FLAG_CLICK_ON_RECIEVE_NEW_MESSAGE = "NOTIFICATION_FLAG_CLICK_ON_RECIEVE_NEW_MESSAGE";

	// Icons
	static String ICO_messenger_icon_notification  = "messenger_icon_notification";
	/**
	 * These are drawable resource names, not ids. getIcon looks each one up when a notification is
	 * built, so renaming a drawable without this string makes the lookup return 0.
	 */
	static String ICO_new_message_icon_notification  = "message_icon_notification";
	static String ICO_new_file_message_icon_notification  = "file_icon_notification";

	// Colors
	static int ico_color_radio_is_not_connected = 0xCCCCCC;
	/**
	 * Passed unchanged to setColor. The messenger-connected value is the same number as
	 * ico_color_new_message.
	 */
	static int ico_color_radio_is_connected = 6269114;
	static int ico_color_radio_and_messenger_are_connected = 8958278;
	static int ico_color_radio_searching = 16746496;
	static int ico_color_new_message = 8958278;

	// Texts
	static String text_radio_is_not_connected = "Radio is not connected";
	/**
	 * Used as the notification body (bigText). Only CreateVibrationNotification's pre-O path runs
	 * a body through Text().
	 */
	static String text_radio_is_connected = "Radio is connected";
	static String text_radio_and_messenger_are_connected = "Radio and Communicator are connected";
	static String text_radio_searching = "Searching for the Radio";
	static String text_new_message = "New Message";

	/**
	 * Set only by InitializeInstance, and each call replaces it.
	 */
	static NotificationUtilites instance = null;
    /**
     * Shared by all instances. Every builder, getIcon and both PendingIntent helpers dereference
     * it, so it must be non-null.
     */
    static Context mContext = null;       
	static NotificationManager   mNotificationManager = null;
	/**
	 * Created on the first CreateNotification call on Android O and later, then reused for the
	 * life of the process.
	 */
	static NotificationChannel mNotificationChannel = null;
	/**
	 * Unlike the plain channel, this object is reconfigured and registered again on every
	 * CreateVibrationNotification call.
	 */
	static NotificationChannel mNotificationChannelVibro = null;

	public static NotificationUtilites getInstance() {
		return instance;
	}


	/**
	 * The parameter shadows the static field, which is why the assignment and getSystemService go
	 * through NotificationUtilites.mContext.
	 */
	public static void InitializeInstance(Context mContext)
    {
		NotificationUtilites.mContext = mContext;
		instance = new NotificationUtilites();
		mNotificationManager = (NotificationManager)NotificationUtilites.mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * The request code is fixed at 0, so two calls with the same target and action yield the same
     * PendingIntent. With FLAG_UPDATE_CURRENT the later call replaces the earlier one's extras.
     * intentData must be non-null because entrySet is called on it. Every caller passes an empty
     * map.
     */
    PendingIntent CreatePendingIntentForAction(ActionType actionType, String actionCode, HashMap<String, String> intentData) {
        PendingIntent resultPendingIntent = null;

		Class actionClass = null;
		switch (actionType) {
			case Activity:
				actionClass = BluetoothUnityPlayerActivity.class;
				break;
			case Service:
				actionClass = TMSService.class;
				break;
			// ActionType has two constants, so this branch is not reached. A new constant would
			// leave actionClass null here and resultPendingIntent null after the second switch.
			default:
				;
		}

		Intent notificationIntent = new Intent(mContext, actionClass);
		notificationIntent.setAction(actionCode);
		for (Map.Entry< String, String > entry : intentData.entrySet())
		{
			notificationIntent.putExtra(entry.getKey(), entry.getValue());
		}

		switch (actionType)
		{
			case Activity:
				resultPendingIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				break;
			case Service:
				resultPendingIntent = PendingIntent.getService(mContext, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				break;
		}

		return resultPendingIntent;
    }

	/**
	 * Shortcut that uses no extras and request code 0.
	 */
	PendingIntent CreatePendingIntentForNotification(ActionType actionType, String actionCode) {
		return  CreatePendingIntentForNotification(actionType, actionCode, new HashMap<String, String>(), 0);
	}

	/**
	 * Any ActionType other than Activity targets TMSService. actionCode must be non-null, since
	 * equals is called on it.
	 */
	PendingIntent CreatePendingIntentForNotification(ActionType actionType, String actionCode, HashMap<String, String> intentData, int requestCode) {
		PendingIntent resultPendingIntent = null;

		Class actionClass = actionType == ActionType.Activity ? BluetoothUnityPlayerActivity.class : TMSService.class;

		Intent notificationIntent = new Intent(mContext, actionClass);
		// An empty code leaves the intent without an action. Every content intent made this way
		// for the same target therefore matches the others and shares one PendingIntent.
		if (!actionCode.equals(""))
		{
			notificationIntent.setAction(actionCode);
		}
		for (Map.Entry< String, String > entry : intentData.entrySet())
		{
			notificationIntent.putExtra(entry.getKey(), entry.getValue());
		}

		// Both new-message notifications use this path with the same action. Each passes its own
		// notification id as request code, so one's RADIO and MESSAGE extras don't replace the
		// other's.
		if (actionType == ActionType.Activity)
		{
			resultPendingIntent = PendingIntent.getActivity(mContext, requestCode, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		else
		{
			resultPendingIntent = PendingIntent.getService(mContext, requestCode, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		}

    	return resultPendingIntent;
    }

    /**
     * Used as the tap target of the status notifications that open the activity: no action, no
     * extras, request code 0.
     */
    PendingIntent CreatePendingIntentForNotification(ActionType actionType)
    {
		return CreatePendingIntentForNotification(actionType, "");
    }

	/**
	 * Builds a compat action with icon 0 and a label passed through Text.
	 */
	NotificationCompat.Action CreateAction(PendingIntent intent, String text)
	{
        NotificationCompat.Action action = new NotificationCompat.Action.Builder(0, Text(text), intent).build();
        return action;
	}

	/**
	 * URLDecoder turns '+' into a space and %xx sequences into characters, so "Radio+on" shows as
	 * "Radio on". A malformed % sequence throws IllegalArgumentException.
	 */
	String Text(String text)
	{
		return URLDecoder.decode(text);
	}


	/**
	 * getIdentifier returns 0 when the app package has no drawable with that name.
	 */
	static int getIcon(String ic_name) {
    	int identifier = mContext.getResources().getIdentifier(ic_name, "drawable", mContext.getPackageName());
		return identifier;
	}

	/**
	 * Cancels only the shared status notification. Text and file message notifications stay until
	 * ClearPush is called with their ids.
	 */
	public void ClearPushes()
	{
		mNotificationManager.cancel(TMSService.NOTIFICATION_ID);
	}

	/**
	 * An inner, non-static class, so it can only be built from an instance method. It carries the
	 * icon, label and intent that addAction needs on the framework Notification.Builder.
	 */
	class NotificationAction
	{
		int mIcon = 0;
		CharSequence mText = "";
        PendingIntent mPendingIntent = null;

        public NotificationAction(int icon, CharSequence text, PendingIntent pendingIntent)
        {
            mIcon = icon;
            mText = text;
            mPendingIntent = pendingIntent;
        }

		public int getIcon() {
			return mIcon;
		}

		public CharSequence getText() {
			return mText;
		}

		public PendingIntent getPendingIntent() {
			return mPendingIntent;
		}
	}

	/**
	 * Builds the notification but does not post it; callers pass the result to notify. bigText
	 * serves both as the collapsed content text and as the expanded BigTextStyle text. Only the
	 * title is decoded with Text. On O and later the notification goes to a high-importance
	 * channel with no badge and no vibration.
	 */
	Notification CreateNotification(PendingIntent pendingIntent, String bigText, String smallIcon, int color, String title, List<NotificationAction> actions)
	{
		Notification notification = null;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			String channelIdentifiedId = TMSService.class.getName() + ".channel1";
			// The null check means the channel is configured only once per process. Android also
			// keeps a channel's importance and vibration after first creation, so editing them
			// here does not change devices where the channel already exists.
			if (mNotificationChannel == null)
			{
				mNotificationChannel = new NotificationChannel(channelIdentifiedId, "com.ralsaren.commununicator.notification_channel", NotificationManager.IMPORTANCE_HIGH);

				mNotificationChannel.setDescription("com.ralsaren.commununicator.notification.channel_1");
				mNotificationChannel.setShowBadge(false);
				mNotificationChannel.enableVibration(false);

				// getApplicationContext is used here, while mNotificationManager was obtained from
				// the stored context. Both return the same system service.
				NotificationManager notificationManager = (NotificationManager)mContext.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.createNotificationChannel(mNotificationChannel);
			}

			Notification.Builder builder = new Notification.Builder(mContext, channelIdentifiedId)
                    .setContentTitle(Text(title))
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(getIcon(smallIcon))
                    .setContentText(bigText)
					.setColor(color)
					.setGroup("TMS")
					.setStyle(new Notification.BigTextStyle()
							.bigText(bigText));

			for (NotificationAction action : actions)
			{
				builder.addAction(action.getIcon(), action.getText(), action.getPendingIntent());
			}

			notification = builder.build();

		}
		else
		{
			Notification.Builder builder = new Notification.Builder(mContext)
					.setContentTitle(Text(title))
					.setContentIntent(pendingIntent)
					.setSmallIcon(getIcon(smallIcon))
					.setContentText(bigText)
					.setStyle(new Notification.BigTextStyle()
                            .bigText(bigText) );
			// Before O, colour is set only from Lollipop and grouping only from N. Older devices
			// get neither.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			{
				builder.setColor(color);
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
			{
				builder.setGroup("TMS");
			}

			for (NotificationAction action : actions)
			{
				builder.addAction(action.getIcon(), action.getText(), action.getPendingIntent());
			}

		    notification = builder.build();
		}


		return notification;
	}



	/**
	 * Same inputs and output as CreateNotification, but it uses a separate channel id with
	 * vibration on, so status updates made through it vibrate while those from CreateNotification
	 * do not.
	 */
	Notification CreateVibrationNotification(PendingIntent pendingIntent, String bigText, String smallIcon, int color, String title, List<NotificationAction> actions)
    {
        Notification notification = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            String channelIdentifiedId = TMSService.class.getName() + ".channel1_vibro";
            if (mNotificationChannelVibro == null)
            {
				mNotificationChannelVibro = new NotificationChannel(channelIdentifiedId, "com.ralsaren.commununicator.notification_channel_vibro", NotificationManager.IMPORTANCE_HIGH);
			}

			mNotificationChannelVibro.setDescription("com.ralsaren.commununicator.notification.channel_1");
			mNotificationChannelVibro.setShowBadge(false);
            mNotificationChannelVibro.enableVibration(true);

            // A vibration pattern alternates off and on durations in milliseconds, starting with a
            // delay. {1000, 1000} waits one second, then vibrates for one second.
            long[] vPattern = {1000, 1000};
            mNotificationChannelVibro.setVibrationPattern(vPattern);

            // Called on every invocation. For an existing channel id Android updates only some
            // fields, such as name and description.
            NotificationManager notificationManager = (NotificationManager)mContext.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(mNotificationChannelVibro);

            Notification.Builder builder = new Notification.Builder(mContext, channelIdentifiedId)
                    .setContentTitle(Text(title))
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(getIcon(smallIcon))
                    .setContentText(bigText)
                    .setColor(color)
                    .setGroup("TMS")
                    .setStyle(new Notification.BigTextStyle()
                            .bigText(bigText));

            for (NotificationAction action : actions)
            {
                builder.addAction(action.getIcon(), action.getText(), action.getPendingIntent());
            }

            notification = builder.build();

        }
        else
        {
            // Before O there are no channels, so vibration is requested on the notification itself
            // with the same pattern.
            Notification.Builder builder = new Notification.Builder(mContext)
                    .setContentTitle(Text(title))
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(getIcon(smallIcon))
                    .setContentText(Text(bigText))
                    .setStyle(new Notification.BigTextStyle()
                            .bigText(bigText) )
                    .setVibrate(new long[] { 1000, 1000 });
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                builder.setColor(color);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            {
                builder.setGroup("TMS");
            }

            for (NotificationAction action : actions)
            {
                builder.addAction(action.getIcon(), action.getText(), action.getPendingIntent());
            }

            notification = builder.build();
        }


        return notification;
    }


	/**
	 * Tapping opens the activity. The Disconnect button sends NOTIFICATION_FLAG_DISCONNECT_PAN to
	 * TMSService. The notification is posted under NOTIFICATION_ID, replacing any other status
	 * notification.
	 */
	Notification ShowMessengerAndRadioConnectedNotification()
	{
        // Callback

        PendingIntent callbackPendingIntent = CreatePendingIntentForNotification(ActionType.Activity);
        PendingIntent disconnectPendingIntent = CreatePendingIntentForAction(ActionType.Service, NotificationUtilites.NOTIFICATION_FLAG_DISCONNECT_PAN, new HashMap<String, String>());
        NotificationAction disconnectAction = new NotificationAction(0, "Disconnect", disconnectPendingIntent);
        ArrayList<NotificationAction> actions = new ArrayList<>();
        actions.add(disconnectAction);

        Notification notification = CreateNotification(callbackPendingIntent, text_radio_and_messenger_are_connected, ICO_messenger_icon_notification, ico_color_radio_and_messenger_are_connected, BluetoothUnityPlayerActivity.APP_NAME, actions);

        Console.WriteLine("Notification Sound notifying!!! tms");
        mNotificationManager.notify(TMSService.NOTIFICATION_ID, notification);

		return notification;
	}

    /**
     * Same buttons and tap target as ShowMessengerAndRadioConnectedNotification. Only the body
     * text and colour differ.
     */
    public Notification ShowRadioConnectedNotification()
    {
    	System.out.println("ShowRadioConnectedNotification >>>>> ");

        // Callback
        PendingIntent callbackPendingIntent = CreatePendingIntentForNotification(ActionType.Activity);

        NotificationAction disconnectAction = new NotificationAction(0, "Disconnect", CreatePendingIntentForAction(ActionType.Service, NotificationUtilites.NOTIFICATION_FLAG_DISCONNECT_PAN, new HashMap<String, String>()));
        ArrayList<NotificationAction> actions = new ArrayList<>();
        actions.add(disconnectAction);

        Notification notification = CreateNotification(callbackPendingIntent, text_radio_is_connected, ICO_messenger_icon_notification, ico_color_radio_is_connected, BluetoothUnityPlayerActivity.APP_NAME, actions);

        mNotificationManager.notify(TMSService.NOTIFICATION_ID, notification);

        return notification;
    }

    /**
     * Here tapping the notification itself sends NOTIFICATION_FLAG_RECONNECT_SEARCHING to the
     * service instead of opening the activity. Cancel sends NOTIFICATION_FLAG_CANCEL_SEARCHING.
     * The vibrating builder is used.
     */
    public Notification ShowSearchingRadioNotification()
    {
        // Callback
        PendingIntent callbackPendingIntent = CreatePendingIntentForNotification(ActionType.Service, NotificationUtilites.NOTIFICATION_FLAG_RECONNECT_SEARCHING);

        NotificationAction cancelAction = new NotificationAction(0, "Cancel", CreatePendingIntentForAction(ActionType.Service, NotificationUtilites.NOTIFICATION_FLAG_CANCEL_SEARCHING, new HashMap<String, String>()));

        ArrayList<NotificationAction> actions = new ArrayList<>();
        actions.add(cancelAction);

        Notification notification = CreateVibrationNotification(callbackPendingIntent, text_radio_searching, ICO_messenger_icon_notification, ico_color_radio_searching, BluetoothUnityPlayerActivity.APP_NAME, actions);

        mNotificationManager.notify(TMSService.NOTIFICATION_ID, notification);

        return notification;
    }

	/**
	 * Buttons appear in the order they are added, so Close (NOTIFICATION_FLAG_DESTROY_SELF) comes
	 * before Connect (NOTIFICATION_FLAG_CONNECT).
	 */
	public Notification ShowRadioIsNotConnectedNotification()
	{
		// Callback
		PendingIntent callbackPendingIntent = CreatePendingIntentForNotification(ActionType.Activity);
		ArrayList<NotificationAction> actions = new ArrayList<>();
		NotificationAction closeAction = new NotificationAction(0, "Close", CreatePendingIntentForAction(ActionType.Service, NotificationUtilites.NOTIFICATION_FLAG_DESTROY_SELF, new HashMap<String, String>()));
		NotificationAction searchAction = new NotificationAction(0, "Connect", CreatePendingIntentForAction(ActionType.Service, NotificationUtilites.NOTIFICATION_FLAG_CONNECT, new HashMap<String, String>()));
		actions.add(closeAction);
		actions.add(searchAction);

		Notification notification = CreateNotification(callbackPendingIntent, text_radio_is_not_connected, ICO_messenger_icon_notification, ico_color_radio_is_not_connected, BluetoothUnityPlayerActivity.APP_NAME, actions);

		mNotificationManager.notify(TMSService.NOTIFICATION_ID, notification);

		return notification;
	}

    /**
     * Shows one message under the same id and request code as ShowNewMessageNotification, so
     * whichever runs last replaces the other's notification and tap extras.
     */
    public Notification ShowNewMessageNotification_old(TMSSimpleTextMessage message)
    {        
        String radioId = String.valueOf(message.getConvertedRadioId());

        HashMap<String, String> intentData = new HashMap<>();
        intentData.put("RADIO", radioId);
        intentData.put("MESSAGE", message.getMessageText());

        PendingIntent callbackPendingIntent = CreatePendingIntentForNotification(ActionType.Service, NotificationUtilites.NOTIFICATION_FLAG_CLICK_ON_RECIEVE_NEW_MESSAGE, intentData, TMSService.GET_TEXT_MESSAGE_NOTIFICATION_ID());
        ArrayList<NotificationAction> actions = new ArrayList<>();

        // Leading whitespace, including line breaks, is removed from the body: "\r\n  Hi" becomes
        // "Hi".
        Notification notification = CreateNotification(callbackPendingIntent, message.getMessageText().replaceFirst("^\\s+", "").replaceFirst("^\\r+", "").replaceFirst("^\\n+", ""), ICO_new_message_icon_notification, ico_color_new_message, GetNewMessageContentTitle(radioId), actions);

		mNotificationManager.notify(TMSService.GET_TEXT_MESSAGE_NOTIFICATION_ID(), notification);

		return notification;
    }

    /**
     * For radioId "12" this yields "New message (from radio #12)".
     */
    String GetNewMessageContentTitle(String radioId)
	{
		String contentTitle = "New message (from radio #" + radioId + ")";
		return contentTitle;
	}

    /**
     * messages must be non-empty: the last element supplies the tap extras, and an empty list
     * throws IndexOutOfBoundsException. The body lists every message in list order, one per line.
     */
    public Notification ShowNewMessageNotification(ArrayList<TMSSimpleTextMessage> messages)
    {
        TMSSimpleTextMessage seed = messages.get(messages.size() - 1);
        String radioId = String.valueOf(seed.getConvertedRadioId());

        HashMap<String, String> intentData = new HashMap<>();
        intentData.put("RADIO", radioId);
        intentData.put("MESSAGE", seed.getMessageText());

        PendingIntent callbackPendingIntent = CreatePendingIntentForNotification(ActionType.Service, NotificationUtilites.NOTIFICATION_FLAG_CLICK_ON_RECIEVE_NEW_MESSAGE, intentData, TMSService.GET_TEXT_MESSAGE_NOTIFICATION_ID());
        ArrayList<NotificationAction> actions = new ArrayList<>();

        String contentText = "";
        for (int i = 0; i < messages.size(); i++)
        {
            // getMessageText must not return null, since replaceFirst is called on it.
            String message = messages.get(i).getMessageText().replaceFirst("^\\s+", "").replaceFirst("^\\r+", "").replaceFirst("^\\n+", "");
            // Each line reads time, quoted sender id, colon and text, e.g. 14:05 "<id>": Hi.
            // getSender must return an Inet4Address or the cast throws ClassCastException.
            contentText += new SimpleDateFormat("HH:mm").format(messages.get(i).getDate()) + " \"" + CAINetwork.getIdByAddress((Inet4Address)messages.get(i).getSender())+ "\": " + message;
            // A newline goes between entries but not after the last, so two messages give
            // "line1\nline2".
            if (i != (messages.size() - 1))
            {
                contentText += "\n";
            }
        }

        // The title is fixed rather than naming a radio, because several senders can appear in the
        // body.
        Notification notification = CreateNotification(callbackPendingIntent, contentText, ICO_new_message_icon_notification, ico_color_new_message, "You have new messages", actions);

        mNotificationManager.notify(TMSService.GET_TEXT_MESSAGE_NOTIFICATION_ID(), notification);

        return notification;
    }

    /**
     * Follows ShowNewMessageNotification, but the body comes from each message's NotificationText
     * field. It uses the file icon, the app name as title and the file notification id.
     * TransferFileSimpleMessage is assignable to TMSSimpleTextMessage, which is why the seed can
     * be typed as the latter.
     */
    public Notification ShowFileTransferMessageNotification(ArrayList<TransferFileSimpleMessage> messages)
    {
        Console.WriteLine("ShowFileTransferMessageNotification :: ");
        TMSSimpleTextMessage seed = messages.get(messages.size() - 1);
        String radioId = String.valueOf(seed.getConvertedRadioId());

        HashMap<String, String> intentData = new HashMap<>();
        intentData.put("RADIO", radioId);
        intentData.put("MESSAGE", seed.getMessageText());

        PendingIntent callbackPendingIntent = CreatePendingIntentForNotification(ActionType.Service, NotificationUtilites.NOTIFICATION_FLAG_CLICK_ON_RECIEVE_NEW_MESSAGE, intentData, TMSService.GET_FILE_MESSAGE_NOTIFICATION_ID());
        ArrayList<NotificationAction> actions = new ArrayList<>();

        String contentText = "";
        for (int i = 0; i < messages.size(); i++)
        {
            String message = messages.get(i).NotificationText.replaceFirst("^\\s+", "").replaceFirst("^\\r+", "").replaceFirst("^\\n+", "");
            contentText += new SimpleDateFormat("HH:mm").format(messages.get(i).getDate()) + " \"" + CAINetwork.getIdByAddress((Inet4Address)messages.get(i).getSender())+ "\": " + message;
            if (i != (messages.size() - 1))
            {
                contentText += "\n";
            }
        }

        Notification notification = CreateNotification(callbackPendingIntent, contentText, ICO_new_file_message_icon_notification, ico_color_new_message, BluetoothUnityPlayerActivity.APP_NAME, actions);

        mNotificationManager.notify(TMSService.GET_FILE_MESSAGE_NOTIFICATION_ID(), notification);

        return notification;
    }

    /**
     * Cancels the single notification with this id, for example the value of
     * TMSService.GET_TEXT_MESSAGE_NOTIFICATION_ID().
     */
    void ClearPush(int messageNotificationId) {
        mNotificationManager.cancel(messageNotificationId);
    }
}
