/*
 * Sends one data-response datagram on a background thread, resending until a matching reply or the
 * timeout, and reports the result to dataSessionController. While the radio is disconnected the
 * thread parks its _waiter in FileTransferService.waiters and waits with no time limit until
 * notified. OnMessageReceived matches the request ID, sets done and notifies the sender, then
 * calls onError with the error text or onSuccess with the header and the rest of the stream. When
 * elapsed time reaches the timeout, onError gets the sequence number as four bytes and "Request
 * timeout".
 */
package com.welriVio.SIPMessage;

import android.util.Log;

import com.welriVio.FIlesMessages.ByteArrayStream;
import com.welriVio.FileTransferService;
import com.welriVio.Interfaces.ReceivedMessagesListener;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SIPResponseDataHandler implements ReceivedMessagesListener {

    private byte[] messageToSend;
    /**
     * Used only as the text written to the log for each send.
     */
    private String stringMessage;
    private int seqNumber;
    private InetAddress recipient;
    private long timeout;

    private final Object _waiter = new Object();

    public SIPResponseDataHandler(byte[] m_message, long timeout, InetAddress address, int expectedSeqNumber, String messageString) {

        this.messageToSend = m_message;
        this.timeout = timeout;
        this.recipient = address;
        this.seqNumber = expectedSeqNumber;
        FileTransferService.serverContactsMessagesController.client.setMessageRecivedListener(this);
        stringMessage = messageString;
        StartResponseThread();
    }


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

    /**
     * Written by OnMessageReceived on the receiving side and read by the sending loop.
     */
    private boolean done = false;


    /**
     * Each round waits 1 s, stops if done, sends, then waits up to 60 s. With a 90000 ms timeout
     * and no reply, sends go out at about 1 s and 62 s, and the loop ends near 122 s.
     */
    void SendMessageAndWaitForResponse() throws InterruptedException {
        Log.d("TestTransport", "Starting response handler function");

        long startTime = System.currentTimeMillis(); // get the start time

        while ((System.currentTimeMillis() - startTime) <= timeout && !done) {

            synchronized (_waiter) {
                if (FileTransferService.radioDisconected) {
                    // The monitor is handed to FileTransferService.waiters so it can be notified;
                    // until then this wait has no time limit.
                    FileTransferService.waiters.add(_waiter);
                    _waiter.wait();
                }
                if (!FileTransferService.radioDisconected && FileTransferService.serverContactsMessagesController.client != null) {
                    _waiter.wait(1000);
                    // A reply during the 1 s wait ends the loop before another send.
                    if (done)
                        break;
                    Log.d("TestTransport", "SENDING DATA RESPONSE MESSAGGE to " + recipient.getHostAddress() + " " + seqNumber);
                    //logging to file
                    String time = new SimpleDateFormat("yyyy-mm-dd hh:mm:ss").format(new Date());
                    String msgToLog = "    " + time + " SEND to " + recipient.getHostAddress() + ", Message: \n" + stringMessage;
                    SIPLogger.getInstance().WriteToLog(msgToLog);
                    DatagramPacket packetToSend = new DatagramPacket(messageToSend, messageToSend.length, recipient, SIPMessageController.m_port);
                    FileTransferService.serverContactsMessagesController.client.Send(packetToSend);
                    _waiter.wait(60000);
                }
            }
        }

        if (FileTransferService.serverContactsMessagesController != null) {
            FileTransferService.serverContactsMessagesController.client.removeListener(this);
        }


        // Decided by elapsed time alone, not by done, so a reply that arrives after the timeout
        // has passed still leads to this call.
        if ((System.currentTimeMillis() - startTime) >= timeout)
            FileTransferService.serverContactsMessagesController.dataSessionController.onError(ByteBuffer.allocate(4).putInt(seqNumber).array(), "Request timeout");
        Log.d("TestTransport", "Ending " + System.currentTimeMillis() + " " + startTime + " " + timeout + " " + ((System.currentTimeMillis() - startTime) >= timeout));

    }

    @Override
    public void OnMessageReceived(byte[] receivedMessage, InetAddress fromAddress) {

        SIPHeader header = new SIPHeader(receivedMessage[0]);
        ByteArrayStream stream = new ByteArrayStream(receivedMessage, 1, receivedMessage.length);

        if (header.RID)
            header.reqID.SetValue(ConvertSIPData.ReadVarInt(stream));
        Log.d("TestTransport", "OnMessageReceived in response DATA handler exp number =" + seqNumber + " got " + header.reqID.GetValue());
        // done and notify come before parsing, so the sender stops waiting as soon as the ID
        // matches.
        if (header.reqID.GetValue() == seqNumber) {
            done = true;
            synchronized (_waiter) {
                _waiter.notify();
            }
            Log.d("TestTransport", "header.reqID == expected_seqNumber in data");
            if (header.ERR) {
                header.errorCode.SetValue(ConvertSIPData.ReadVarInt(stream));
                int len = ConvertSIPData.ReadVarInt(stream);
                // Negative or oversized lengths are clamped to 0, giving an empty error text.
                if (len < 0 || len > receivedMessage.length)
                    len = 0;
                String errorMessage = ConvertSIPData.convertByteArrayToString(stream, len);
                FileTransferService.serverContactsMessagesController.dataSessionController.onError(receivedMessage, errorMessage);
            } else {
                // onSuccess receives the stream positioned just past the header byte and, when
                // present, the request ID.
                FileTransferService.serverContactsMessagesController.dataSessionController.onSuccess(header, stream, fromAddress);
            }
        }
    }
}
