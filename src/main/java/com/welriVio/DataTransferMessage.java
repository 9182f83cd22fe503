/*
 * Wraps an Intent with a command name and numeric ID so it can be written to a JSONObject and
 * rebuilt from one. CreateJsonFromMessage copies the extras that belong to the command into JSON
 * under the same keys, and adds "command" and "DTMID". ResolveMessageFromJsonValue reverses this
 * by filling a new Intent with those extras. Only ServerFile, ServerMessage and RadioFile carry
 * extras; any other command round-trips with just its name and ID.
 */
package com.welriVio;

import android.content.Intent;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

class DataTransferMessage {
    String command;
    int ID;
    Intent intent;

    DataTransferMessage(Intent intent,String command,int ID)
    {
        this.intent = intent;
        this.command = command;
        this.ID = ID;
    }
    /**
     * A missing int extra is written as the default given here: 12 for a ServerMessage without
     * CAI, 0 elsewhere. On a JSONException the partly built object is dropped and an empty
     * JSONObject is returned.
     */
    public JSONObject CreateJsonFromMessage()
    {
        Log.d("FileTransferQueue","Start CreateJsonFromMessage");
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("command", command);
            jsonObject.put("DTMID",ID);
            switch (command)
            {
                case "ServerFile":
                {
                    jsonObject.put("filepath", intent.getStringExtra("filepath"));
                    jsonObject.put("radioid",intent.getIntExtra("radioid",0));
                    jsonObject.put("cai",intent.getIntExtra("cai",0));
                    jsonObject.put("reqID",intent.getIntExtra("reqID",0));
                    break;
                }
                case  "ServerMessage":
                {
                    jsonObject.put("CAI", intent.getIntExtra("CAI",12));
                    jsonObject.put("message",intent.getStringExtra("message"));
                    break;
                }
                case "RadioFile":
                {
                    jsonObject.put("path",intent.getStringExtra("path"));
                    jsonObject.put("id",intent.getIntExtra("id",0));
                    jsonObject.put("UID",intent.getIntExtra("UID",0));
                    jsonObject.put("CAI",intent.getIntExtra("CAI",0));
                    break;
                }
            }
            Log.d("FileTransferQueue","End CreateJsonFromMessage");
            return jsonObject;
        }
        catch (JSONException ex)
        {
            Log.d("FileTransferQueue","Error CreateJsonFromMessage " + ex.getMessage());
        }
        return new JSONObject();
    }

    /**
     * Uses strict getters, so any missing key throws a JSONException, which is logged. The
     * returned message then keeps whatever fields were already set. Its intent stays null, because
     * it is assigned only after the switch completes.
     */
    public static DataTransferMessage ResolveMessageFromJsonValue(JSONObject value)
    {
        DataTransferMessage message = new DataTransferMessage();
        try {
            message.command = value.getString("command");
            message.ID = value.getInt("DTMID");
            Intent m_intent = new Intent();
            switch (message.command)
            {
                case "ServerFile":
                {
                    m_intent.putExtra("filepath",value.getString("filepath"));
                    m_intent.putExtra("radioid",value.getInt("radioid"));
                    m_intent.putExtra("cai",value.getInt("cai"));
                    m_intent.putExtra("reqID",value.getInt("reqID"));
                    break;
                }
                case  "ServerMessage":
                {
                    m_intent.putExtra("CAI",value.getInt("CAI"));
                    m_intent.putExtra("message",value.getString("message"));
                    break;
                }
                case "RadioFile":
                {
                    m_intent.putExtra("path",value.getString("path"));
                    m_intent.putExtra("id",value.getInt("id"));
                    m_intent.putExtra("UID",value.getInt("UID"));
                    m_intent.putExtra("CAI",value.getInt("CAI"));
                }
            }
            message.intent = m_intent;
        }
        catch (JSONException ex)
        {
            Log.d("Errors","Error while resolving data transfer message from json "+ ex.getMessage());
        }
        return message;
    }

    /**
     * Private, so ResolveMessageFromJsonValue is the only way to get an instance without supplying
     * an Intent.
     */
    private DataTransferMessage()
    {}
}
