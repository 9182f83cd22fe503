/*
 * Shared constants: fragments of event text, notification titles, body texts and button labels,
 * and the int colour values passed to notifications. The download service reads the receiving
 * text, the temporary notification colour and the Cancel label when it builds its progress
 * notification. Every member is final except SET_APP_FOCUS and NOTIFICATION_FLAG_DISCONNECT_PAN,
 * which any code can reassign at run time.
 */
package com.welriVio.RadioFileTransfer;

public class Constants {
    /**
     * The first two start with a space, so when appended to another string they read as a separate
     * word.
     */
    public static final String EVENTS_FILE_UPLOADED = " uploaded";
    public static final String EVENTS_FILE_DOWNLOADED = " downloaded";
    public static final String EVENTS_FILE_NO_FREE_SPACE = "No free space";

    public static String SET_APP_FOCUS = "SET_APP_FOCUS";
    public static String NOTIFICATION_FLAG_DISCONNECT_PAN = "NOTIFICATION_FLAG_DISCONNECT_PAN";

    public static final int TEMPNOTIFICATION_COLOR = 6269114;
    public static final int SERVICE_COLOR = 8958278;

    public static final String NOTIFICATION_SERVER_TEXT = "Sending";
    public static final String NOTIFICATION_SERVER_CANCEL_TEXT = "Cancelled by sender";
    public static final String NOTIFICATION_CLIENT_CANCEL_TEXT = "Cancelled by recipient";
    public static final String NOTIFICATION_SERVER_TEXT_UPLOADED = "Sending completed";
    public static final String NOTIFICATION_CLIENT_TEXT = "Receiving";
    public static final String NOTIFICATION_CLIENT_TEXT_DOWNLOADED = "Receiving completed";
    public static final String NOTIFICATION_SERVICE_TITLE = "Transfer History";
    public static final String NOTIFICATION_SERVICE_TEXT = "No file history yet";
    public static final String NOTIFICATION_ERROR_TITLE = "Transfer failed.";


    public static final String EVENTS_TIMEOUT = "Listener is not started. Cannot send message.";


    public static final String BUTTON_ACTION_TEXT = "Cancel";
    public static final String BUTTON_OPEN_TEXT = "Open";
}
