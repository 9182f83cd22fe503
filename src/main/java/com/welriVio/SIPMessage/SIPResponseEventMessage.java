/*
 * Sends an event message over UDP on a background thread, resends it until a matching reply or the
 * timeout, and reports through "eventCallback" broadcasts carrying success, message and the
 * caller's ID. While the radio is disconnected the thread parks _waiter in
 * FileTransferService.waiters and waits with no limit. A matching reply broadcasts success or the
 * error text, sets done and notifies the sender. On timeout a failure broadcast with "Request
 * timeout" is sent, and when radioButton is true
 * FileTransferService.currentSendEventMessageCallback is cleared at the end.
 */
package com.welriVio.SIPMessage;

import android.util.Log;

import com.company.product.Broadcaster;
import com.welriVio.FIlesMessages.ByteArrayStream;
import com.welriVio.FileTransferService;
import com.welriVio.Interfaces.ReceivedMessagesListener;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.HashMap;

public class SIPResponseEventMessage  implements ReceivedMessagesListener {




    /**
     * Field initializers such as done and _waiter run before this body even though they are
     * declared below it, so the thread sees them set.
     */
    public SIPResponseEventMessage(byte[] m_message, long timeout, InetAddress address, int expectedSeqNumber, int callbackID, boolean radioButton) {

        this.messageToSend = m_message;
        this.timeout = timeout;
        this.recipient = address;
        this.seqNumber = expectedSeqNumber;
        this.callbackID = callbackID;
        this.radioButton =  radioButton;

        FileTransferService.serverContactsMessagesController.client.setMessageRecivedListener(this);
        StartResponseThread();
    }

    private byte[] messageToSend;
    private InetAddress recipient;
    private int seqNumber;
    private long timeout;
    /**
     * Echoed back as "ID" in every eventCallback broadcast so the receiver can match the result to
     * its request.
     */
    private int callbackID;
    /**
     * When true, the shared currentSendEventMessageCallback is cleared once the send loop ends.
     */
    private boolean radioButton;

    /**
     * Set by OnMessageReceived for a matching reply; the loop stops at its next check.
     */
    public boolean done = false;
    private final Object _waiter = new Object();


    private void StartResponseThread() {
        Thread responseThread = new Thread() {
            public void run() {
                super.run();
                try {
                    SendMessageAndWaitForResponse();
                } catch (InterruptedException e) {
                    Log.d("TestUDP", e.getMessage());
                    FileTransferService.serverContactsMessagesController.dataSessionController.onError(null, e.getMessage());
                }
            }
        };
        responseThread.start();
    }


    void SendMessageAndWaitForResponse() throws InterruptedException {
        Log.d("TestTransport", "Starting response handler function");

        long startTime = System.currentTimeMillis(); // get the start time

        // Each round waits 1 s, sends, then waits up to 13.8 s. With a 30000 ms timeout and no
        // reply, sends go out at about 1 s, 15.8 s and 30.6 s, and the loop ends near 44.4 s.
        while ((System.currentTimeMillis() - startTime) < timeout && !done) {

            synchronized (_waiter) {
                if (FileTransferService.radioDisconected) {
                    FileTransferService.waiters.add(_waiter);
                    // Waits with no time limit until something notifies the monitor placed in
                    // waiters.
                    _waiter.wait();
                }
                if (!FileTransferService.radioDisconected && FileTransferService.serverContactsMessagesController.client != null) {
                    _waiter.wait(1000);
                 // A reply during the 1 s wait ends the loop without another send.
                 if (done)
                    break;


                    DatagramPacket packetToSend = new DatagramPacket(messageToSend, messageToSend.length, recipient, SIPMessageController.m_port);
                    FileTransferService.serverContactsMessagesController.client.Send(packetToSend);
                    _waiter.wait(13800);
                }
            }
        }

        if (FileTransferService.serverContactsMessagesController != null) {
            FileTransferService.serverContactsMessagesController.client.removeListener(this);
        }
        // Elapsed time alone decides the timeout broadcast, independent of whether a reply
        // arrived.
        if ((System.currentTimeMillis() - startTime) >= timeout) {
            HashMap<String, String> eventCallbackParams = new HashMap<String, String>();
            eventCallbackParams.put("success", String.valueOf(false));
            eventCallbackParams.put("message", "Request timeout");
            eventCallbackParams.put("ID", String.valueOf(callbackID));
            Broadcaster.SendBroadcastCommand(FileTransferService.mContext, "eventCallback", eventCallbackParams);
        }

        if (radioButton){
            FileTransferService.currentSendEventMessageCallback = null;
        }

        Log.d("TestTransport", "Ending");

    }

    @Override
    public void OnMessageReceived(byte[] receivedMessage, InetAddress fromAddress) throws IOException {

        SIPHeader header = new SIPHeader(receivedMessage[0]);
        ByteArrayStream stream = new ByteArrayStream(receivedMessage, 1, receivedMessage.length);

        if (header.RID)
            header.reqID.SetValue(ConvertSIPData.ReadVarInt(stream));
        Log.d("TestTransport", "OnMessageReceived in response DATA handler exp number =" + seqNumber + " got " + header.reqID.GetValue());
        if (header.reqID.GetValue() == seqNumber) {

            if (header.ERR) {
                header.errorCode.SetValue(ConvertSIPData.ReadVarInt(stream));
                int len = ConvertSIPData.ReadVarInt(stream);
                // Negative or oversized lengths are clamped to 0, so the broadcast carries an
                // empty message.
                if (len < 0 || len > receivedMessage.length)
                    len = 0;
                String errorMessage = ConvertSIPData.convertByteArrayToString(stream, len);
                HashMap<String, String> eventCallbackParams = new HashMap<String, String>();
                eventCallbackParams.put("success", String.valueOf(false));
                eventCallbackParams.put("message", errorMessage);
                eventCallbackParams.put("ID", String.valueOf(callbackID));
                Broadcaster.SendBroadcastCommand(FileTransferService.mContext, "eventCallback", eventCallbackParams);
                
            } else {
                HashMap<String, String> eventCallbackParams = new HashMap<String, String>();
                eventCallbackParams.put("success", String.valueOf(true));
                // A success broadcast always carries an empty message.
                eventCallbackParams.put("message", "");
                eventCallbackParams.put("ID", String.valueOf(callbackID));
                Broadcaster.SendBroadcastCommand(FileTransferService.mContext, "eventCallback", eventCallbackParams);
            }
            // Set after the broadcast, then the sender is woken so it stops resending.
            done = true;
            synchronized (_waiter) {
                _waiter.notify();
            }
        }
    }
}
