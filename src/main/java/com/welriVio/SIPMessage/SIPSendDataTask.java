/*
 * Sends one prepared DatagramPacket from the container through a new DatagramSocket, logs the
 * send, then reports progress and, for the last packet, signals DataSessionController's end
 * notifier. The container comes from the constructor; the arguments passed to doInBackground are
 * ignored.
 */
package com.welriVio.SIPMessage;

import android.os.AsyncTask;
import android.util.Log;

import com.welriVio.FileTransferService;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SIPSendDataTask extends AsyncTask<SIPSendDataTaskContainer, Void, Void> {

    public SIPSendDataTask(SIPSendDataTaskContainer container){
        this.container = container;
    }

    SIPSendDataTaskContainer container;

    @Override
    protected Void doInBackground(SIPSendDataTaskContainer... sipSendDataTaskContainers) {
                // When the radio is disconnected or the client is null, nothing is sent and no
                // progress is reported.
                if (!FileTransferService.radioDisconected && FileTransferService.serverContactsMessagesController.client != null) {
                    try {
                        DatagramPacket packet = container.packet;
                        // The no-argument DatagramSocket binds to any free local port; a new
                        // socket is used for each packet.
                        DatagramSocket sendDataSock = new DatagramSocket();
                        sendDataSock.setReuseAddress(true);
                        sendDataSock.send(packet);
                        sendDataSock.close();

                        String time = new SimpleDateFormat("yyyy-mm-dd hh:mm:ss").format(new Date());
                        String msgToLog = "    " + time + " SEND RTP DATA to " + packet.getAddress().getHostAddress();
                        SIPLogger.getInstance().WriteToLog(msgToLog);


                    } catch (IOException e) {
                        Log.d("Errors","Socket ex " + e.getMessage());
                    }

                    // This runs even after an IOException, so progress is reported for a packet
                    // whose send failed.
                    if (container.lastPacket) {
                        onPostExecute(true);
                    }
                    else {
                        onPostExecute(false);
                    }
                }
        return null;
    }


    /**
     * A private overload, not AsyncTask's onPostExecute(Void); it is called directly on the
     * background thread.
     */
    private void onPostExecute(boolean lastPacket) {
        if (lastPacket){
            synchronized (DataSessionController.endNotifier) {
                // The flag is set before notify, so code that checks it before starting to wait
                // still sees the end.
                DataSessionController.endNotified = true;
                DataSessionController.endNotifier.notify();
            }
        }
        // Reports the packet length minus 12 bytes, e.g. a 1012-byte packet counts as 1000.
        FileTransferService.serverNotifications.OnSendingProgressChanged(container.packet.getLength() - 12, container.id,true);

    }
}
