/*
 * Keeps a server text's chat-log entry until its delivery result arrives, then marks the entry,
 * saves the log and reports to Unity through a broadcast. DeliverResult dereferences the static
 * FileTransferService.mContext and jsonObjectsDataContainer, so both must be set before it runs.
 */
package com.welriVio.SIPMessage;

import android.util.Log;

import com.company.product.Broadcaster;
import com.company.product.TMSService;
import com.welriVio.FileTransferService;
import com.welriVio.RadioFileTransfer.JsonDataForLogs;
import com.welriVio.RadioFileTransfer.JsonObjectsDataContainer;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A server text waiting for its delivery notify; requestID is the one written in the text.
 */
public class NotDeliveredMessagesContainer implements DeliverMessageCallback
{
    public JsonDataForLogs data;
    public int requestID;

    public NotDeliveredMessagesContainer(JsonDataForLogs data, int requestID)
    {
        this.data = data;
        this.requestID = requestID;
    }

    /**
     * Reports to Unity as a radio text is reported (delivered: SetDeliveredMessage through
     * ON_DELIVER_MESSAGE; failed: ReceivedNotifyMessage with the reason) and updates the chat log.
     */
    @Override
    public void DeliverResult(boolean delivered, String reason)
    {
        // Both outcomes end the in-process state; only a failure overwrites fileStatus with the
        // reason.
        data.delivered = delivered;
        data.isError = !delivered;
        data.isInProcess = false;
        if (!delivered)
            data.fileStatus = reason;
        // The entry is replaced in the shared container under its string requestId, not under the
        // int requestID field. The whole log is then written out before anything is broadcast.
        FileTransferService.jsonObjectsDataContainer.ModifyJsonData(data.requestId, data);
        JsonObjectsDataContainer.SaveLogsToFile();

        // A success goes out as key/value extras and returns here, so no JSON is built for it.
        if (delivered)
        {
            HashMap<String, String> values = new HashMap<>();
            values.put("DATE", String.valueOf(data.m_date));
            values.put("REQUEST_ID", data.requestId);
            values.put("RADIO_ID", String.valueOf(data.m_chatId));
            Broadcaster.SendBroadcastCommand(FileTransferService.mContext.getApplicationContext(), TMSService.ON_DELIVER_MESSAGE, values);
            return;
        }
        try
        {
            JSONObject result_message = new JSONObject();
            result_message.put("requestId", data.requestId);
            result_message.put("fileStatus", reason);
            result_message.put("isError", true);
            result_message.put("date", String.valueOf(data.m_date));
            JSONObject sender = new JSONObject();
            sender.put("id", data.m_chatId);
            // The sender name is always empty; the id and the address identify the radio.
            sender.put("name", "");
            sender.put("address", data.address);
            result_message.put("sender", sender);
            Broadcaster.SendBroadcastCommand(FileTransferService.mContext.getApplicationContext(), "SendUnityMessage", result_message.toString(), "ReceivedNotifyMessage");
        }
        catch (JSONException e)
        {
            // On a JSON error nothing is broadcast, but the log entry above has already been
            // updated and saved.
            Log.d("Errors", "Error in server message deliver result " + e.getMessage());
        }
    }
}
