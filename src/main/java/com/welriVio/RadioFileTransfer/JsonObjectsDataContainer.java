/*
 * Keeps transfer-log records in a static in-memory list shared by every instance, and mirrors them
 * to a JSON file on disk shaped as an object holding a "messages" array. The constructor sets the
 * static file path, creating the file when it is absent, and then parses it once to log the first
 * record. Both save methods truncate the file with ClearLogFile before appending the whole
 * document, so the file holds a single JSON object. ParseLog reads the file back into a
 * ChatMessageContainer. RemoveFromLog works on both sides: it drops matching entries from the
 * parsed file and from the list, then rewrites the file.
 */
package com.welriVio.RadioFileTransfer;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonObjectsDataContainer {
    /**
     * Static and reassigned by each constructor, so the static save methods write to whichever
     * path was set last; a constructor must have run before they are called.
     */
    public static File logFile = null;
    /**
     * Shared by all instances and also used as the lock in the synchronized blocks below.
     */
    public static final List<JsonDataForLogs> transferLogs = new ArrayList<>();

    public JsonObjectsDataContainer(String path)
    {
        Log.d("TestUDP", "Creating jsonObjectsDataContainer");

        logFile = new File(path);
        if(!logFile.exists()) {
            Log.d("TestUDP", "Creating new log File!");
            try {
                logFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        else
        {
            Log.d("TestUDP", "Log file exists!");
        }

        try {
            // On a newly created empty file the content read is "", so the JSONObject constructor
            // throws a JSONException; the catch below only logs it, which makes an empty log
            // harmless here.
            if (ParseLog().messages.size() > 0) {
                Log.d("TestUDP", ParseLog().messages.get(0).toString());
            }
        }
        catch (JSONException e)
        {
            Log.d("TestUDP", e.getMessage());
        }
    }

    /**
     * Linear scan that returns true on the first entry whose requestId equals id, and false for an
     * empty list.
     */
    public boolean ContainsID(String id)
    {
        for(JsonDataForLogs logs : transferLogs)
        {
            if(logs.requestId.equals(id))
                return true;
        }
        return false;
    }
    //adding json objects to list
    public void AddJsonDataToList(JsonDataForLogs jsonData)
    {
        Log.d("TestManualDisconnect", "Adding data with id " + jsonData.m_chatId + jsonData.fileStatus);
        synchronized (transferLogs)
        {
            // Records with chat id 0 are dropped without notice, so adding such a record leaves
            // the list unchanged.
            if(jsonData.m_chatId != 0)
                transferLogs.add(jsonData);
        }

    }

    /**
     * Replaces every entry whose requestId matches, so duplicate ids all become this same object,
     * and appends when none match; unlike AddJsonDataToList it does not filter out chat id 0.
     */
    public void ModifyJsonData(String requestId, JsonDataForLogs jsonData)
    {
        boolean containsID = false;
        for (int i = 0; i< transferLogs.size(); i++)
        {
            if(transferLogs.get(i).requestId.equals(requestId)) {
                transferLogs.set(i, jsonData);
                containsID = true;
            }
        }

        if(!containsID)
            transferLogs.add(jsonData);
    }

    public int getTransferLogsSize()
    {
        return transferLogs.size();
    }

    public void RemoveFromList(JsonDataForLogs jsonData)
    {
        synchronized (transferLogs)
        {
            // List.remove compares with equals and removes only the first matching element.
            transferLogs.remove(jsonData);
        }
    }

    public void RemoveFromLog(String requestId)
    {
        try {
            ChatMessageContainer container = ParseLog();

            // Iterator.remove lets entries be deleted during the walk, so every record with this
            // requestId goes, not just the first.
            Iterator<JsonDataForLogs> logList = container.messages.iterator();
            while (logList.hasNext())
            {
                JsonDataForLogs logData = logList.next();
                if(logData.requestId.equals(requestId))
                    logList.remove();
            }

            synchronized (transferLogs)
            {
                Iterator<JsonDataForLogs> iterator = transferLogs.iterator();
                while (iterator.hasNext()) {
                    JsonDataForLogs object = iterator.next();
                    if (object.requestId.equals(requestId)) {
                        iterator.remove();
                    }
                }
            }

            // The file is rewritten from the parsed file contents, not from transferLogs. If
            // ParseLog throws, for example on an empty file, neither the list nor the file is
            // changed.
            SaveLogsFromJson(container.messages);
            Log.d("TestUDP", "New Log value = " + GetLogJsonValue());
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    public void ClearTransferLogs()
    {
        Log.d("TestUDP", "Clearing transfer logs");
        synchronized (transferLogs)
        {
            transferLogs.clear();
        }
    }

    //saving logs to file
    public static void SaveLogsToFile()
    {
        Log.d("TestManualDisconnect", "SaveLogsToFile " + transferLogs.size());
        // The FileWriter below opens in append mode, so without this truncation the new document
        // would follow the old one and the file would no longer parse as one object.
        ClearLogFile();
        Log.d("TestUDP", "Saving transfer in logs");
        JSONArray json = new JSONArray();
        synchronized (transferLogs)
        {
            for(int i =0; i < transferLogs.size(); i++) {
                // Skips chat id 0, the same filter AddJsonDataToList applies.
                if(transferLogs.get(i).m_chatId != 0)
                    json.put(transferLogs.get(i).CreateJsonFromData());
            }
        }

        // The JSONArray is concatenated through its toString; two records give {"messages" :
        // [{...},{...}]}, and an empty list gives {"messages" : []}.
        String result = "{\"messages\" : " + json;
        result += "}";

        try {
            BufferedWriter out = new BufferedWriter(new FileWriter(logFile,true));
            out.append(result);
            out.close();
        } catch (IOException e) {
            Log.d("TestUDP", e.getMessage());
        }
    }

    /**
     * Writes the given list as is, with no chat id filter, in the same format as SaveLogsToFile.
     */
    public static void SaveLogsFromJson(List<JsonDataForLogs> lines)
    {
        Log.d("TestManualDisconnect", "SaveLogsFromJson");
        ClearLogFile();
        JSONArray json = new JSONArray();
        for(int i =0; i < lines.size(); i++) {
            json.put(lines.get(i).CreateJsonFromData());
        }

        String result = "{\"messages\" : " + json;
        result += "}";

        try {
            BufferedWriter out = new BufferedWriter(new FileWriter(logFile,true));
            out.append(result);
            out.close();
        } catch (IOException e) {
            Log.d("TestUDP", e.getMessage());
        }
    }

    /**
     * Reads the whole file line by line and adds "\n" after each line, so the result has a
     * trailing newline. It returns "" for an empty file and null if opening or reading fails.
     */
    public String GetLogJsonValue()
    {
        String res = null;
        FileInputStream fIn = null;
        try {
            fIn = new FileInputStream(logFile);
            BufferedReader myReader = new BufferedReader(new InputStreamReader(fIn));
            String aDataRow = "";
            String aBuffer = "";
            aDataRow = myReader.readLine();
            while ((aDataRow) != null) {
                aBuffer +=  aDataRow + "\n";
                aDataRow = myReader.readLine();
            }

            res = aBuffer;
            Log.d("TestUDP", "File log content = " + aBuffer);
        }
        catch (IOException e)
        {
            Log.d("TestUDP", e.getMessage());
        }
        return res;
    }

    /**
     * Returns false as soon as a first line exists; returns true for a zero-length file and also
     * when opening or reading throws an IOException.
     */
    public boolean CheckIfLogIsEmpty()
    {
        try {
            BufferedReader in = new BufferedReader(new FileReader(logFile));
            if (in.readLine() != null) {
                return false;
            }
        }
        catch (IOException e)
        {
            Log.d("TestUDP", e.getMessage());
        }

        return true;
    }

    public static void ClearLogFile()
    {
        Log.d("TestManualDisconnect", "Clearing log file");
        try {
            // Opening a PrintWriter on the file truncates it to zero length, and closing it at
            // once leaves the file empty.
            PrintWriter writer = new PrintWriter(logFile);
            writer.close();
        }
        catch (IOException e)
        {
            Log.d("TestUDP", e.getMessage());
        }
    }

    /**
     * Every key read below is required: each getString, getInt, getLong or getBoolean throws a
     * JSONException on a missing key or wrong type, so one malformed record fails the whole parse.
     */
    public ChatMessageContainer ParseLog() throws JSONException
    {
        String json = GetLogJsonValue();

        JSONObject jsonObject = new JSONObject(json);
        JSONArray launcherRecords = jsonObject.getJSONArray("messages");
        ChatMessageContainer logData = new ChatMessageContainer();

        for (int i =0; i <  launcherRecords.length(); i++)
        {
            JSONObject jsonData = launcherRecords.getJSONObject(i);
            JSONObject jsonSender = jsonData.getJSONObject("sender");

            JsonDataForLogs.Participant sender= new JsonDataForLogs.Participant();
            sender.m_address = jsonSender.getString("address");
            sender.m_id = jsonSender.getInt("id");

            JsonDataForLogs jsonDataForLogs = new JsonDataForLogs();
            jsonDataForLogs.FilePath = jsonData.getString("FilePath");
            jsonDataForLogs.fileStatus = jsonData.getString("fileStatus");
            jsonDataForLogs.isError = jsonData.getBoolean("isError");
            jsonDataForLogs.isInProcess = jsonData.getBoolean("isInProcess");
            jsonDataForLogs.isTransferFile = jsonData.getBoolean("isTransferFile");

            jsonDataForLogs.m_sender = sender;
            jsonDataForLogs.m_date = jsonData.getLong("date");
            jsonDataForLogs.m_chatId = jsonData.getInt("chatId");
            jsonDataForLogs.m_text = jsonData.getString("text");
            jsonDataForLogs.requestId = jsonData.getString("requestId");
            jsonDataForLogs.address = jsonData.getString("address");
            jsonDataForLogs.disconnected = jsonData.getBoolean("disconnected");
            logData.messages.add(jsonDataForLogs);
        }

        if(logData.messages.size() > 0) {
            Log.d("TestUDP", "request id = " + logData.messages.get(0).requestId + " chatid = " + logData.messages.get(0).m_chatId + " fileStatus = " + logData.messages.get(0).fileStatus);
        }
        return logData;
    }

    /**
     * Builds the same JSON text as SaveLogsToFile, except that chat id 0 entries are kept, and
     * returns it under the key "MESSAGES" instead of writing it.
     */
    public HashMap<String, String> CreateJsonLogFileForMessages()
    {
        Log.d("TestUDP", "CreateJsonFromMessages, transfer logs size = " + transferLogs.size());
        JSONArray json = new JSONArray();
        synchronized (transferLogs)
        {

            for(int i =0; i < transferLogs.size(); i++) {
                json.put(transferLogs.get(i).CreateJsonFromData());
            }
        }

        String result = "{\"messages\" : " + json;
        result += "}";

        HashMap<String, String> packet = new HashMap<>();
        packet.put("MESSAGES", result);
        Log.d("TestUDP", String.valueOf(packet));
        return packet;
    }


    /**
     * A non-static inner class, so it needs an enclosing instance; ParseLog creates one from its
     * own instance.
     */
    public class ChatMessageContainer
    {
        public List<JsonDataForLogs> messages = new ArrayList<JsonDataForLogs>();
    }
}
