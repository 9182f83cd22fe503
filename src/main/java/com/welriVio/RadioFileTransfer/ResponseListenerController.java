/*
 * Tracks the live ResponseHandler objects and receives each handler's final result. Handlers add
 * themselves on construction and remove themselves after reporting, and handlers also lock the
 * list when logging its size. Only a failed, uncancelled result triggers action: the owning task
 * gets an error notification and is dropped from FileTransferService.Tasks.
 */
package com.welriVio.RadioFileTransfer;

import android.util.Log;

import com.company.product.Broadcaster;
import com.welriVio.FileTransferService;
import com.welriVio.Interfaces.SystemMessageCallback;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ResponseListenerController implements SystemMessageCallback
{
    /**
     * All access goes through synchronized blocks on this list, both here and in ResponseHandler.
     */
    public final ArrayList<ResponseHandler> currentResponseHandlers = new ArrayList<>();

    public void AddResponseHandler(ResponseHandler objectToAdd)
    {
        synchronized (currentResponseHandlers)
        {
            currentResponseHandlers.add(objectToAdd);
        }
    }

    public void RemoveResponseHandler(ResponseHandler objectToRemove)
    {
        synchronized (currentResponseHandlers)
        {
            currentResponseHandlers.remove(objectToRemove);
        }
    }

    @Override
    public void ResponseOnMessageSend(boolean responseSuccess, int responseID, boolean cancelled)
    {
        // A success or a cancellation needs no action; only a timeout or a send error continues
        // past this check.
        if (!responseSuccess && !cancelled)
        {
            TaskInfoContainer curTaskInfoContainer = TaskInfoContainer.GetTaskByID(responseID);

            if (curTaskInfoContainer != null)
            {
                // m_client marks the receiving side, so the error goes to the receive
                // notifications; the sending side also gets a JSON broadcast.
                if (curTaskInfoContainer.m_client)
                {
                    FileTransferService.receiveNotifications.ErrorNotification("Listener is not started. Cannot send message.", false);
                }
                else
                {
                    FileTransferService.serverNotifications.ErrorNotification("Listener is not started. Cannot send message.", false);
                    // The broadcast payload holds requestId, a "Request timeout" fileStatus and
                    // isError true.
                    JSONObject obj = new JSONObject();

                    try
                    {
                        obj.put("requestId", responseID);
                        obj.put("fileStatus", "Request timeout");
                        obj.put("isError", true);

                        Broadcaster.SendBroadcastCommand(FileTransferService.mContext, "SendUnityMessage", obj.toString(), "ReceivedNotifyMessage");
                    } catch (JSONException e)
                    {
                        Log.d("Errors" , "Error on radio file transfer timeout " + e.getMessage());
                    }
                }

                // Removing the task makes TaskInfoContainer.containsID false, which cancels any
                // other handler still waiting on this id.
                synchronized (FileTransferService.Tasks)
                {
                    FileTransferService.Tasks.remove(TaskInfoContainer.GetTaskByID(responseID));
                }
            }

            Log.d("TestUDP" , "Unstable connection timeout error!!!!!");
        }
    }
}
