/*
 * Sends one prepared datagram on an AsyncTask worker through the shared UDPListener to port 4004
 * and, for file data packets, reports the payload size as sending progress. No send is attempted
 * while the radio is marked disconnected or the listener has no receive socket. Only the first
 * SendMessageTaskData argument is used.
 */
package com.welriVio.RadioFileTransfer;

import android.os.AsyncTask;
import android.util.Log;

import com.welriVio.FIlesMessages.MessageTypes;
import com.welriVio.FileTransferService;
import com.welriVio.Interfaces.UpdateCurrentProgress;

import java.net.DatagramPacket;

public class SendMessageTask extends AsyncTask<SendMessageTaskData, Void, Void>
{
    /**
     * Cleared only when the send is skipped, so no progress is reported for a packet that was
     * never sent.
     */
    private boolean succeed = true;
    private UpdateCurrentProgress delegate = FileTransferService.serverNotifications;

    /**
     * Not AsyncTask's onPostExecute override. It is called directly from doInBackground, so the
     * progress callback runs on the worker thread.
     */
    private void onPostExecute(int sentSize, int taskID)
    {
        delegate.OnSendingProgressChanged(sentSize, taskID, false);
    }

    @Override
    protected Void doInBackground(SendMessageTaskData... sendData)
    {
        try
        {
            // Java priorities range from 1 to 10; 9 is one below the maximum.
            Thread.currentThread().setPriority(9);

            if (FileTransferService.radioDisconected || FileTransferService.server.mDatagramSocket == null)
            {
                Log.d("TestUDP", "Radio is disconnected, can't send message");
                succeed = false;

                return null;
            }

            DatagramPacket prepare = new DatagramPacket(sendData[0].bytesToSend, sendData[0].bytesToSend.length, sendData[0].address, 4004);
            FileTransferService.server.Send(prepare);

            // Each send clears the queue processor's gotSystemMessage flag.
            if (FileTransferService.queueProcessor.gotSystemMessage)
            {
                FileTransferService.queueProcessor.gotSystemMessage = false;
            }
        } finally
        {
            // Report progress for file payload packets (type 125): size without the 12-byte RTP header and the sequence field
            if (ConvertData.GetRTPHeaderValue(sendData[0].bytesToSend, 9L, 15L) == MessageTypes.Data && succeed)
            {
                // Bits 64 to 95 of an RTP header are the SSRC, which this code uses as the task
                // id. Example: a 1036-byte data packet reports 1024 bytes for its task.
                onPostExecute(sendData[0].bytesToSend.length - 12, (int) ConvertData.GetRTPHeaderValue(sendData[0].bytesToSend, 64L, 95L));
            }
        }

        return null;
    }
}
