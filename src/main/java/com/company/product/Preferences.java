package com.company.product;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.Tms.CAINetwork;
import com.Tms.Messages.TMSSimpleTextMessage;
import com.motorola.Console;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers over one private SharedPreferences file. Message lists are kept as JSON array
 * strings under ALL_MESSAGES, RECIEVED_MESSAGES and TRANSFER_FILE_MESSAGES, and the string "{}"
 * marks an empty or cleared list.
 */
@SuppressWarnings({"unused","ConstantConditions"})
public class Preferences {

    // Renaming this file points every reader and writer at a new, empty store.
    static String SHARED_PREFERENCES_NAME = "TMSServicePrefs";
    /**
     * Имя настройки с адресом последнего подключенного устройства.
     */
    static String DeviceAddressName = "DeviceAddress";
    /**
     * Настройка для хранения адреса радиоцентра.
     */
    static String RadioIPName = "RadioIP";

    /**
     * Имя настройки IS_MANUAL_DISCONNECT. Если true, значит ручное отключение.
     */
    static String IS_MANUAL_DISCONNECT_NAME = "IS_MANUAL_DISCONNECT";

    /**
     * Имя настройки IS_CURRENTLY_RECONNECTING. Если true, значит сейчас выполняется переподключение.
     */
    static String IS_CURRENTLY_RECONNECTING = "IS_CURRENTLY_RECONNECTING";


    /**
     * Общий массив для сохранения всех сообщений (как текстовых так и файловых)
     */
    static String ALL_MESSAGES = "ALL_MESSAGES";
    /**
     * Массив для хранения полученных текстовых сообщений. Сохраняется в настройки как JSON.
     */
    static String RECIEVED_MESSAGES = "RECIEVED_MESSAGES";
    /**
     * Массив для хранения файловых сообщений.
     * Сохраняется в настройки как JSON.
     */
    public static String TRANSFER_FILE_MESSAGES = "TRANSFER_FILE_MESSAGES";
    /**
     * Поле для хранения даты сообщения.
     */
    static String MESSAGE_DATE = "MESSAGE_DATE";

    public static String PARAM_CHAT_IS_EXECUTED_ONCE = "PARAM_CHAT_IS_EXECUTED_ONCE";

    public static String REQUEST_CHAT_RUNNED = "REQUEST_CHAT_RUNNED";

    public static String ANSWER_CHAT_RUNNED = "ANSWER_CHAT_RUNNED";

    public static String COMMAND_START = "START";
    /**
     * Поле для хранения обычного текста сообщения.
     */
    static String MESSAGE_TEXT = "MESSAGE_TEXT";
    /**
     * Поле для хранения идентификатора отправителя сообщения.
     */
    static String MESSAGE_SENDER_ID = "MESSAGE_SENDER_ID";
    /**
     * Поле для хранения исходящего порта отправителя сообщения.
     */
    static String MESSAGE_SENDER_PORT = "MESSAGE_SENDER_PORT";
    /**
     * Поле для хранения адреса отправителя сообщения.
     */
    static String MESSAGE_SENDER_ADDRESS = "MESSAGE_SENDER_ADDRESS";
    /**
     * Поле для хранения идентификатора сообщения.
     */
    static String MESSAGE_REQUEST_ID = "MESSAGE_REQUEST_ID";
    /**
     * Поле для хранения текста уведомления файлового сообщения.
     */
    static String MESSAGE_NOTIFICATION_TEXT = "MESSAGE_NOTIFICATION_TEXT";
    /**
     * Поле для хранения признака состояния сообщения "Выполняется передача"
     */
    static String MESSAGE_IS_IN_PROGRESS = "MESSAGE_IS_IN_PROGRESS";
    /**
     * Поле для хранение признака ошибки передачи сообщения.
     */
    static String MESSAGE_IS_ERROR = "MESSAGE_IS_ERROR";
    /**
     * Поле для хранения признака файлового сообщения.
     */
    static String MESSAGE_IS_TRANSFER_FILE = "MESSAGE_IS_TRANSFER_FILE";
    /**
     * Поле для хранение пути к передаваемому файлу.
     */
    static String MESSAGE_FILE_PATH = "MESSAGE_FILE_PATH";
    /**
     * Поле для хранения статуса файлового сообщения.
     */
    static String MESSAGE_FILE_STATUS = "MESSAGE_FILE_STATUS";
    /**
     * Поле для хранения идентификатора диалога чата
     */
    static String MESSAGE_CHAT_ID = "MESSAGE_CHAT_ID";
    /**
     * Поле для хранения имени последнего выбранного устройства для сопряжения
     */
    public static String PARAM_DEVICE_NAME = "PARAM_DEVICE_NAME";
    /**
     * Поле для хранения адреса последнего выбранного устройства для сопряжения
     */
    public static String PARAM_DEVICE_ADDRESS = "PARAM_DEVICE_ADDRESS";

    public static String PARAM_NEED_CONNECT = "PARAM_NEED_CONNECT";

    public static String PARAM_RECONNECT_SEARCHING_DEVICES = "PARAM_RECONNECT_SEARCHING_DEVICES";


    public static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Получить значение того, было ли произведено ручное отключение.
     *
     * @return если true, значит ручное отключение. Если значение еще не задано, true.
     */
    public static boolean Get_IS_MANUAL_DISCONNECT(Context c) {
        return getSharedPreferences(c).getBoolean(IS_MANUAL_DISCONNECT_NAME, true);
    }

    /**
     * Задать значение того, было ли произведено ручное отключение.
     *
     * @param value если true, значит ручное отключение.
     */
    public static void Set_IS_MANUAL_DISCONNECT(Context c, boolean value) {
        getSharedPreferences(c).edit().putBoolean(IS_MANUAL_DISCONNECT_NAME, value).apply();
    }

    /**
     * Получить адрес подключения последнего устройства.
     *
     * @return адрес подключения последнего устройства. В случае, если подключения еще не было, все нули.
     */
    public static String GetDeviceAddress(Context c) {
        return getSharedPreferences(c).getString(DeviceAddressName, "00:00:00:00:00:00");
    }

    /**
     * Выполняется ли сейчас переподключение.
     *
     * @return false - сейчас такой активности нет, true - сейчас переподключаемся.
     */
    public static boolean Get_Current_Connecting(Context c) {
        return getSharedPreferences(c).getBoolean(IS_CURRENTLY_RECONNECTING, false);
    }

    /**
     * Задать текущее значение состояния подключения.
     *
     * @param value имеет значение true, если сейчас переподключаемся, false, если активность отсутствует или заверешна.
     */
    public static void Set_currently_connecting(Context c, boolean value) {
        getSharedPreferences(c).edit().putBoolean(IS_CURRENTLY_RECONNECTING, value).apply();
    }

    /**
     * Задать адрес последнего подключения.
     *
     * @param value новый адрес последнего подключения.
     */
    public static void SetDeviceAddress(Context c, String value) {
        getSharedPreferences(c).edit().putString(DeviceAddressName, value).apply();
    }

    /**
     * Получить сохраненный адрес радиоцентра.
     *
     * @return IP-адрес радиоцентра, либо "0.0.0.0", если он еще не задан.
     */
    public static String GetRadioIP(Context c) {
        return getSharedPreferences(c).getString(RadioIPName, "0.0.0.0");
    }

    /**
     * Установка адреса радиоцентра.
     *
     * @param value IP-адрес радиоцентра.
     */
    public static void SetRadioIP(Context c, String value) {
        getSharedPreferences(c).edit().putString(RadioIPName, value).apply();
    }

    // Inserts or updates one entry in ALL_MESSAGES, matched by MESSAGE_REQUEST_ID. New entries go
    // to the end, so this list is oldest first, unlike the prepending AddTextMessage and
    // AddFileMessage.
    public static void AddMessage(Context context, TMSSimpleTextMessage message){
        TransferFileSimpleMessage tf_message=null;
        String key = ALL_MESSAGES;
        int updNoteObject = -1;

        JSONObject jsonObject = new JSONObject();
        if (message instanceof TransferFileSimpleMessage)
            tf_message =(TransferFileSimpleMessage)message;
        try {
            jsonObject.put(MESSAGE_DATE, String.valueOf(message.getDate().getTime()));
            jsonObject.put(MESSAGE_TEXT, message.getMessageText());
            jsonObject.put(MESSAGE_SENDER_PORT, String.valueOf(message.getSenderEndPoint().getPort()));
            Console.WriteLine("AddMessage "+message.MessageID);
            if (message.MessageID ==0){//Идентификатор не задан - используем временный на основе времени сообщения
                // Taken from the message's own time and always negative, so the same message
                // gets the same id on every call and no real id is hit: for 1 700 000 000 000 ms it
                // is -1340435224. The lookup below compares against this id.
                jsonObject.put(MESSAGE_REQUEST_ID, Integer.toString(-1 - (int) (message.getDate().getTime() % Integer.MAX_VALUE)));
            }else {
                jsonObject.put(MESSAGE_REQUEST_ID, Integer.toString(message.MessageID));
            }
            Console.WriteLine("AddMessage >> (tf_message!=null) "+(tf_message!=null));
            if (tf_message!=null) {
                Console.WriteLine("AddMessage >> tf_message.Sender_ID  "+tf_message.Sender_ID);
                if ( tf_message.Sender_ID.equals("-1")){
                    jsonObject.put(MESSAGE_SENDER_ID, "-1");
                    jsonObject.put(MESSAGE_SENDER_ADDRESS, "0.0.0.0");
                    Console.WriteLine("AddMessage >>SET tf_message.Sender_ID  "+tf_message.Sender_ID);
                }else {
                    jsonObject.put(MESSAGE_SENDER_ID, String.valueOf(CAINetwork.getIdByAddress(message.getSenderEndPoint().getAddress())));
                    jsonObject.put(MESSAGE_SENDER_ADDRESS, message.getSender().getHostAddress());
                }
            }else{
                jsonObject.put(MESSAGE_SENDER_ID, String.valueOf(CAINetwork.getIdByAddress(message.getSenderEndPoint().getAddress())));
                jsonObject.put(MESSAGE_SENDER_ADDRESS, message.getSender().getHostAddress());
            }
            // Only TransferFileSimpleMessage writes MESSAGE_IS_TRANSFER_FILE.
            // GetRecievedMessagesByPrefKey uses the mere presence of that key, whatever its value,
            // to rebuild a file message.
            if (tf_message!=null) {
                // Booleans are written here as the strings "true"/"false", but the update path
                // below writes real booleans. The org.json getBoolean used on read accepts both.
                jsonObject.put(MESSAGE_IS_TRANSFER_FILE, Boolean.toString(tf_message.getIsTransferFile()));
                jsonObject.put(MESSAGE_IS_ERROR, Boolean.toString(tf_message.isError));
                jsonObject.put(MESSAGE_IS_IN_PROGRESS, Boolean.toString(tf_message.isInProgress));
                // A null FileStatus, FilePath or Chat_ID leaves its key out, since org.json put
                // with null removes the key. The reader then fails on getString and drops the
                // whole entry.
                jsonObject.put(MESSAGE_FILE_STATUS, tf_message.FileStatus);
                jsonObject.put(MESSAGE_FILE_PATH, tf_message.FilePath);
                jsonObject.put(MESSAGE_CHAT_ID, tf_message.Chat_ID);
            }
            Console.WriteLine("AddMessage "+jsonObject.toString());
        } catch (JSONException e1) {
            // On a JSON error the partly filled object is still saved below.
            e1.printStackTrace();
        }
        JSONArray jsonNotes = new JSONArray();
        try {
            // The default "{}" is an object, not an array, so it throws here and the list starts
            // empty. The Clear methods write the same "{}". Any other unparsable stored value also
            // lands here, and the save below overwrites it with only this entry.
            jsonNotes = new JSONArray(getSharedPreferences(context).getString(key, "{}"));
        } catch (JSONException e) {
            e.printStackTrace();
        }


        // Linear search. The first entry with the same id wins and later duplicates stay
        // untouched. Entries without MESSAGE_REQUEST_ID are skipped by the catch.
        for (int i = 0; i < jsonNotes.length(); i++) {

            try {
                JSONObject t_obj = jsonNotes.getJSONObject(i);

                if (t_obj.getString(MESSAGE_REQUEST_ID).equals(jsonObject.optString(MESSAGE_REQUEST_ID))) {
                    updNoteObject = i;
                    break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        if (updNoteObject != -1) {

            try {
                // An update changes only text and transfer state. Date, sender, port and chat id
                // keep their first saved values.
                jsonNotes.getJSONObject(updNoteObject).put(MESSAGE_TEXT, message.getMessageText());
                if (tf_message!=null) {
                    jsonNotes.getJSONObject(updNoteObject).put(MESSAGE_IS_ERROR, tf_message.isError);
                    jsonNotes.getJSONObject(updNoteObject).put(MESSAGE_IS_IN_PROGRESS, tf_message.isInProgress);
                    jsonNotes.getJSONObject(updNoteObject).put(MESSAGE_IS_TRANSFER_FILE, tf_message.getIsTransferFile());
                    jsonNotes.getJSONObject(updNoteObject).put(MESSAGE_FILE_STATUS, tf_message.FileStatus);
                    jsonNotes.getJSONObject(updNoteObject).put(MESSAGE_FILE_PATH, tf_message.FilePath);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else {
            jsonNotes.put(jsonObject);

        }

        // The whole array is read and rewritten on every call, so the cost grows with the stored
        // history. apply() writes to disk asynchronously.
        getSharedPreferences(context).edit().putString(key, jsonNotes.toString()).apply();
    }
    /**
     * Возвращает массив всех сохраненных сообщений, как текстовых, так и файловых
     *
     * @return массив всех сохраненных сообщений, как текстовых, так и файловых
     */
    public static ArrayList<TMSSimpleTextMessage> GetAllMessages(Context context) {
        return GetRecievedMessagesByPrefKey(context, ALL_MESSAGES);
    }

    // Inserts el at pos by shifting the tail one step right, starting from the end so nothing is
    // overwritten before it is copied. Example: [a, b] at 0 becomes [a, b, b], then [a, a, b],
    // then [el, a, b]. pos must lie in 0..length. A larger pos skips the loop, and org.json pads
    // the gap with nulls.
    static void addToPos(int pos, JSONObject el, JSONArray a) {
        for (int i = a.length(); i > pos; i--) {
            try {
                a.put(i, a.get(i - 1));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        try {
            a.put(pos, el);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Добавление принятых сообщений в настройки. Сохраняется в JSON массив в настройках TMSServices.
     *
     * @param message Сохраняемое сообщение.
     */
    public static void AddTextMessage(Context c, TMSSimpleTextMessage message) {
        // Always prepends without checking for an existing id, so the list is newest first and a
        // repeated message is stored twice.
        String prefKey = RECIEVED_MESSAGES;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(MESSAGE_DATE, String.valueOf(message.getDate().getTime()));
            jsonObject.put(MESSAGE_TEXT, message.getMessageText());
            // The sender endpoint must hold an IPv4 address for this cast.
            jsonObject.put(MESSAGE_SENDER_ID, String.valueOf(CAINetwork.getIdByAddress((Inet4Address) message.getSenderEndPoint().getAddress())));
            jsonObject.put(MESSAGE_SENDER_PORT, String.valueOf(message.getSenderEndPoint().getPort()));
            jsonObject.put(MESSAGE_SENDER_ADDRESS, message.getSender().getHostAddress());
            jsonObject.put(MESSAGE_REQUEST_ID, Integer.toString(message.MessageID));
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        JSONArray jsonNotes = new JSONArray();
        try {
            // Same "{}" empty-list handling as in AddMessage.
            jsonNotes = new JSONArray(getSharedPreferences(c).getString(prefKey, "{}"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            // Index 0 puts the newest message first.
            addToPos(0, jsonObject, jsonNotes);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        getSharedPreferences(c).edit().putString(prefKey, jsonNotes.toString()).apply();
    }

    /**
     * Добавление принятых файловых сообщений в настройки. Сохраняется в JSON массив в настройках TMSServices.
     *
     * @param message Сохраняемое файловое сообщение.
     */
    public static void AddFileMessage(Context c, TransferFileSimpleMessage message) {
        // Inserts at the front, or, if the id is already stored, updates only the notification
        // text. Error and progress flags are never written here, so GetRecievedFileMessages does
        // not set them for these entries.
        Log.d("TestUDP","Adding file message to shared prefs");
        String prefKey = TRANSFER_FILE_MESSAGES;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(MESSAGE_DATE, String.valueOf(message.getDate().getTime()));
            jsonObject.put(MESSAGE_TEXT, message.getMessageText());
            jsonObject.put(MESSAGE_SENDER_ID, String.valueOf(CAINetwork.getIdByAddress((Inet4Address) message.getSenderEndPoint().getAddress())));
            jsonObject.put(MESSAGE_SENDER_PORT, String.valueOf(message.getSenderEndPoint().getPort()));
            jsonObject.put(MESSAGE_SENDER_ADDRESS, message.getSender().getHostAddress());
            jsonObject.put(MESSAGE_REQUEST_ID, Integer.toString(message.MessageID));
            jsonObject.put(MESSAGE_NOTIFICATION_TEXT, message.NotificationText);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        JSONArray jsonNotes = new JSONArray();
        try {
            jsonNotes = new JSONArray(getSharedPreferences(c).getString(prefKey, "{}"));
        } catch (JSONException e) {
            e.printStackTrace();
        }


        int updNoteObject = -1;
        for (int i = 0; i < jsonNotes.length(); i++) {
            try {
                JSONObject t_obj = jsonNotes.getJSONObject(i);
                if (t_obj.getString(MESSAGE_REQUEST_ID).equals(String.valueOf(message.MessageID))) {
                    updNoteObject = i;
                    break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        if (updNoteObject != -1) {
            try {
                jsonNotes.getJSONObject(updNoteObject).put(MESSAGE_NOTIFICATION_TEXT, message.NotificationText);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            try {
                addToPos(0, jsonObject, jsonNotes);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // As in AddMessage, the whole array is rewritten on each call.
        getSharedPreferences(c).edit().putString(prefKey, jsonNotes.toString()).apply();
    }

    /**
     * Возвращает массив всех полученных данной службой сообщений.
     *
     * @return массив всех полученных данной службой текстовых сообщений.
     */
    public static ArrayList<TMSSimpleTextMessage> GetRecievedMessages(Context context) {
        return GetRecievedMessagesByPrefKey(context, RECIEVED_MESSAGES);

    }

    /**
     * Возвращает массив всех полученных фалйовых сообщений.
     *
     * @return массив всех полученных данной службой файловых сообщений.
     */
    public static ArrayList<TransferFileSimpleMessage> GetRecievedFileMessages(Context context) {
        // Entries lacking text, date, id, port or notification text raise JSONException and are
        // dropped one by one, while the rest are still returned.
        String prefKey = TRANSFER_FILE_MESSAGES;
        ArrayList<TransferFileSimpleMessage> recievedMessages = new ArrayList<TransferFileSimpleMessage>();
        String recievedMessagesStr = getSharedPreferences(context).getString(prefKey, "{}");
        Console.WriteLine("GetRecievedFileMessages "+recievedMessagesStr);
        // Both "" and the "{}" written by the Clear methods mean an empty list. Returning early
        // avoids the parse error.
        if (recievedMessagesStr.equals("") || recievedMessagesStr.equals("{}")) return recievedMessages;
        JSONArray jsonMessages = new JSONArray();
        try {
            jsonMessages = new JSONArray(recievedMessagesStr);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        for (int i = 0; i < jsonMessages.length(); i++) {
            try {
                JSONObject t_obj = jsonMessages.getJSONObject(i);
                TransferFileSimpleMessage t_msg = new TransferFileSimpleMessage();
                try {
                    // A stored literal IP is parsed without a lookup. If the address does not
                    // resolve, sender and endpoint stay unset but the entry is kept.
                    InetAddress senderAddress = InetAddress.getByName(t_obj.getString(MESSAGE_SENDER_ADDRESS));
                    t_msg.setSender(senderAddress);
                    t_msg.setSenderEndPoint(new InetSocketAddress(senderAddress, Integer.valueOf(t_obj.getString(MESSAGE_SENDER_PORT))));
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                }
                t_msg.setDate(new Date(Long.valueOf(t_obj.getString(MESSAGE_DATE))));
                t_msg.setMessageText(t_obj.getString(MESSAGE_TEXT));
                t_msg.MessageID = Integer.valueOf(t_obj.getString(MESSAGE_REQUEST_ID));
                if (!t_obj.isNull(MESSAGE_IS_ERROR))
                    t_msg.isError = t_obj.getBoolean(MESSAGE_IS_ERROR);
                if (!t_obj.isNull(MESSAGE_IS_IN_PROGRESS))
                    t_msg.isInProgress = t_obj.getBoolean(MESSAGE_IS_IN_PROGRESS);
                t_msg.NotificationText = t_obj.getString(MESSAGE_NOTIFICATION_TEXT);
                recievedMessages.add(t_msg);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        Console.WriteLine( "GetRecievedMessagesByPrefKey result " + recievedMessages.size());
        return recievedMessages;
    }

    /**
     * Получение массива сообщений из настроечного ключа
     *
     * @param prefKey ключ в настройках.
     * @return массив сообщений, сохраненный в настройке.
     */
    static ArrayList<TMSSimpleTextMessage> GetRecievedMessagesByPrefKey(Context c, String prefKey) {
        ArrayList<TMSSimpleTextMessage> recievedMessages = new ArrayList<TMSSimpleTextMessage>();
        String recievedMessagesStr = getSharedPreferences(c).getString(prefKey, "{}");
        Console.WriteLine( "GetRecievedMessagesByPrefKey " + prefKey+":"+recievedMessagesStr);
        if (recievedMessagesStr.equals("") || recievedMessagesStr.equals("{}")) return recievedMessages;
        JSONArray jsonMessages = new JSONArray();
        try {
            jsonMessages = new JSONArray(recievedMessagesStr);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        for (int i = 0; i < jsonMessages.length(); i++) {
            try {
                JSONObject t_obj = jsonMessages.getJSONObject(i);
                // isNull is also true when the key is absent, so entries saved without
                // MESSAGE_IS_TRANSFER_FILE become plain text messages. The stored value itself is
                // never checked.
                boolean isNotTransferMessage=t_obj.isNull(MESSAGE_IS_TRANSFER_FILE);
                Console.WriteLine("isNotTransferMessage>>>>"+isNotTransferMessage);
                if (isNotTransferMessage) {//Получение обычных сообщений
                    TMSSimpleTextMessage t_msg = new TMSSimpleTextMessage();
                    try {
                        InetAddress senderAddress = InetAddress.getByName(t_obj.getString(MESSAGE_SENDER_ADDRESS));
                        t_msg.setSender(senderAddress);
                        t_msg.setSenderEndPoint(new InetSocketAddress(senderAddress, Integer.valueOf(t_obj.getString(MESSAGE_SENDER_PORT))));
                    } catch (UnknownHostException e) {
                        e.printStackTrace();
                    }

                    t_msg.setDate(new Date(Long.valueOf(t_obj.getString(MESSAGE_DATE))));
                    t_msg.setMessageText(t_obj.getString(MESSAGE_TEXT));
                    t_msg.MessageID = Integer.valueOf(t_obj.getString(MESSAGE_REQUEST_ID));
                    recievedMessages.add(t_msg);
                }else{//Получение файловых сообщений
                    TransferFileSimpleMessage t_msg = new TransferFileSimpleMessage();
                    try {
                        Console.WriteLine("GetRecievedMessagesByPrefKey>>>>t_obj.getString(MESSAGE_SENDER_ID) "+t_obj.getString(MESSAGE_SENDER_ID));
                        Console.WriteLine("GetRecievedMessagesByPrefKey>>>> "+(t_obj.getString(MESSAGE_SENDER_ID)=="-1")+";(t_obj.getString(MESSAGE_SENDER_ID).equals(\"-1\")) "+(t_obj.getString(MESSAGE_SENDER_ID).equals("-1")));
                        if ( t_obj.getString(MESSAGE_SENDER_ID).equals("-1")) {
                            InetAddress senderAddress = InetAddress.getByName("0.0.0.0");
                            t_msg.Sender_ID="-1";
                            t_msg.setSender(senderAddress);
                            t_msg.setSenderEndPoint(new InetSocketAddress(senderAddress, Integer.valueOf(t_obj.getString(MESSAGE_SENDER_PORT))));
                        }else{
                            // For other senders Sender_ID receives the stored address string, not
                            // the stored MESSAGE_SENDER_ID.
                            t_msg.Sender_ID=t_obj.getString(MESSAGE_SENDER_ADDRESS);
                            InetAddress senderAddress = InetAddress.getByName(t_obj.getString(MESSAGE_SENDER_ADDRESS));
                            t_msg.setSender(senderAddress);
                            t_msg.setSenderEndPoint(new InetSocketAddress(senderAddress, Integer.valueOf(t_obj.getString(MESSAGE_SENDER_PORT))));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    t_msg.setDate(new Date(Long.valueOf(t_obj.getString(MESSAGE_DATE))));
                    t_msg.setMessageText(t_obj.getString(MESSAGE_TEXT));
                    t_msg.MessageID = Integer.valueOf(t_obj.getString(MESSAGE_REQUEST_ID));
                    if (!t_obj.isNull(MESSAGE_IS_ERROR))
                        t_msg.isError = t_obj.getBoolean(MESSAGE_IS_ERROR);
                    if (!t_obj.isNull(MESSAGE_IS_IN_PROGRESS))
                        t_msg.isInProgress = t_obj.getBoolean(MESSAGE_IS_IN_PROGRESS);
                    // Path, status and chat id are required here. An entry missing any of them is
                    // dropped by the outer catch.
                    t_msg.FilePath=t_obj.getString(MESSAGE_FILE_PATH);
                    t_msg.FileStatus=t_obj.getString(MESSAGE_FILE_STATUS);
                    t_msg.Chat_ID=t_obj.getString(MESSAGE_CHAT_ID);
                    recievedMessages.add(t_msg);
                    Console.WriteLine( "GetRecievedMessagesByPrefKey TransferFileSimpleMessage "+t_msg.Sender_ID+";"+t_msg.getSender());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        Console.WriteLine( "GetRecievedMessagesByPrefKey result " + recievedMessages.size());
        return recievedMessages;
    }

    /**
     * Очистка списка полученных данной службой сообщений.
     */
    public static void ClearReceivedTextMessages(Context c) {
        // Writes the "{}" empty marker that the readers and the Add methods treat as an empty
        // list.
        getSharedPreferences(c).edit().putString(RECIEVED_MESSAGES, "{}").apply();
    }

    /**
     * Очистка списка полученных данной службой файловых сообщений.
     */
    public static void ClearReceivedFileMessages(Context c) {
        getSharedPreferences(c).edit().putString(TRANSFER_FILE_MESSAGES, "{}").apply();
    }

    /**
     * Очистка списка всех сохраненных сообщений, как текстовых так и файловых
     */
    public static void ClearAllMessages(Context c) {
        getSharedPreferences(c).edit().putString(ALL_MESSAGES, "{}").apply();
    }

    public interface IAttachable {
        void OnAttach();
    }
}
