/*
 * Holds the fields of one chat or file-transfer log entry and converts them to and from org.json
 * objects. CreateJsonFromData writes every field except CAI, with the sender as a nested object,
 * and ParseStringIntoJsonDataForLogs reads most of them back from that same shape.
 */
package com.welriVio.RadioFileTransfer;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonDataForLogs {

    public int m_chatId = 0;
    public String requestId = "";
    public long m_date = 0;
    public String m_text = "";
    public Participant m_sender = new Participant();
    public int CAI = 0;
    public boolean isTransferFile = true;
    public boolean isError = false;
    public boolean isInProcess = false;
    public boolean delivered = false;
    public String FilePath = "";
    public String fileStatus = "";
    public String address = "";
    public boolean disconnected = false;

    public static class Participant {

        String m_name = "";
        int m_id = -1;
        String m_address = "0.0.0.0";

        public Participant(int id, String name)
        {
            m_id = id;
            m_name = name;
        }
        Participant()
        {

        }
    }
    public static class FileStatusTypes {
        public static final String Receiving = "Receiving";
        public static final String Sending = "Sending";
        public static final String Ended = "Ended";
        public static final String Error = "Error";
    }
    /**
     * Returns null after logging if any put throws JSONException; the date is stored as a decimal
     * string, so an m_date of 12345 becomes "12345".
     */
    public JSONObject CreateJsonFromData(){
        try{
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("chatId", m_chatId);
            JSONObject jsonSender = new JSONObject();
            jsonSender.put("id", m_sender.m_id);
            jsonSender.put("name", m_sender.m_name);
            jsonSender.put("address", m_sender.m_address);
            jsonObject.put("sender", jsonSender);
            jsonObject.put("text", m_text);
            jsonObject.put("requestId", requestId);
            jsonObject.put("date", String.valueOf(m_date));
            jsonObject.put("isTransferFile", isTransferFile);
            jsonObject.put("isInProcess", isInProcess);
            jsonObject.put("delivered", delivered);
            jsonObject.put("isError", isError);
            jsonObject.put("FilePath", FilePath);
            jsonObject.put("fileStatus", fileStatus);
            jsonObject.put("address", address);
            jsonObject.put("disconnected", disconnected);
            return jsonObject;
        }
        catch (JSONException e)
        {
            Log.d("TestUDP", e.getMessage());
        }
        return null;
    }

    public void setChatMessageText(String text)
    {
        m_text = text;
        Log.d("Spaces", text);
    }
    /**
     * Throws JSONException if a key it reads is missing or of the wrong type. The sender name,
     * delivered, disconnected and CAI are not read, so the name becomes empty and the other three
     * keep their current values.
     */
    public void ParseStringIntoJsonDataForLogs(String jsonDataCopy) throws JSONException {
        JSONObject object = new JSONObject(jsonDataCopy);
        JSONObject sender = object.getJSONObject("sender");
        Participant participant = new Participant();
        participant.m_address = sender.getString("address");
        participant.m_id = sender.getInt("id");
        FilePath = object.getString("FilePath");
        fileStatus = object.getString("fileStatus");
        isError = object.getBoolean("isError");
        isInProcess = object.getBoolean("isInProcess");
        isTransferFile = object.getBoolean("isTransferFile");
        m_sender = participant;
        // the date comes as {"value": ms} or, as CreateJsonFromData writes it, as a plain string
        JSONObject date = object.optJSONObject("date");
        // org.json's getLong also accepts a numeric string, so the "12345" written by
        // CreateJsonFromData parses back to 12345.
        m_date = date != null ? date.getLong("value") : object.getLong("date");
        m_chatId = object.getInt("chatId");
        m_text = object.getString("text");
        requestId = object.getString("requestId");
        address = object.getString("address");
    }
}
