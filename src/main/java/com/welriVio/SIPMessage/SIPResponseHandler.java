/*
 * Sends a request datagram on a background thread and resends it immediately and then after each
 * wait of up to 60 s, until a matching reply, a cancel or the timeout. Afterwards it removes its
 * listener, reports through SIPResponseController.OnResponseHandlerDone with the received header,
 * and removes itself from the controller's handler list. A matching reply stores the header, with
 * error code and text when ERR is set, and wakes the sender. Sending requires
 * FileTransferService.server to be non-null.
 */
package com.welriVio.SIPMessage;

import android.util.Log;

import com.welriVio.FIlesMessages.ByteArrayStream;
import com.welriVio.FileTransferService;
import com.welriVio.Interfaces.ReceivedMessagesListener;
import com.welriVio.Interfaces.SIPMessageCallback;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class SIPResponseHandler implements ReceivedMessagesListener {

    private byte[] m_message;
    /**
     * Passed to the callback as respondID, where it is matched against requestID of undelivered
     * messages.
     */
    int m_responseID;
    private SIPMessageCallback m_callbackListener;
    private long m_timeout;
    private InetAddress m_address;
    private int expected_seqNumber;
    private final Object _waiter = new Object();
    /**
     * True only when a reply with the expected request ID arrived.
     */
    private boolean respond = false;
    boolean done = false;
    /**
     * Not set in this class; when true the loop stops at its next check and the callback reports
     * cancelled.
     */
    boolean cancelled = false;

    /**
     * Stays a default SIPHeader until a matching reply arrives, so a timeout reports this default
     * header.
     */
    private SIPHeader receivedHeader = new SIPHeader();

    SIPResponseHandler(byte[] message, int ID, long timeout, InetAddress address, int expectedSeqNumber){
        Log.d("SIP","Starting response handler");

        FileTransferService.serverContactsMessagesController.client.setMessageRecivedListener(this);
        m_message = message;
        m_responseID = ID;
        m_callbackListener = FileTransferService.serverContactsMessagesController.responseController;
        m_timeout = timeout;
        m_address = address;
        expected_seqNumber = expectedSeqNumber;

        // Hex dump of the request, e.g. 0x01, 0xAB gives "01, ab"; an empty message would make
        // setLength(-2) throw.
        StringBuilder sb = new StringBuilder();
        for (byte b : m_message) {
            sb.append(String.format("%02x, ", b & 0xff));
        }
        sb.setLength(sb.length() - 2);
        Log.d("TestMessage",sb.toString());

        StartResponseThread();
    }

    private void StartResponseThread(){
        Thread responseThread = new Thread(){
            public void run() {
                super.run();
                try {
                    SendMessageAndWaitForResponse();
                } catch (InterruptedException | UnknownHostException e) {
                    Log.d("TestUDP", e.getMessage());
                    // An exception is reported with respond and cancelled both false, which the
                    // controller handles like a timeout.
                    m_callbackListener.OnResponseHandlerDone(receivedHeader, false,false, m_responseID);
                }
            }
        };
        responseThread.start();
    }


    /**
     * There is no initial wait: the first send happens at once. With a 120000 ms timeout and no
     * reply, sends go out at about 0 s and 60 s and the loop ends near 120 s.
     */
    private void SendMessageAndWaitForResponse() throws InterruptedException, UnknownHostException {
        Log.d("TestUDP", "Starting response handler function"+ "done var = " + done + " timer is " + m_timeout);

        long startTime = System.currentTimeMillis(); // get the start time

        while ((System.currentTimeMillis() - startTime) < m_timeout && !done && !cancelled){


            synchronized (_waiter) {
                // Here the condition checks FileTransferService.server, not the client used for
                // sending.
                if (!FileTransferService.radioDisconected && FileTransferService.server != null){
                    Log.d("SIP", "Sending packet and waiting response  address = " + m_address.toString() + " response listeners number = " + FileTransferService.serverContactsMessagesController.client.listeners.size() + " expected seq number = " + expected_seqNumber);
                    DatagramPacket packetToSend = new DatagramPacket(m_message, m_message.length, m_address, SIPMessageController.m_port);
                    FileTransferService.serverContactsMessagesController.client.Send(packetToSend);
                    _waiter.wait(60000);
                }
            }
        }

        if (FileTransferService.serverContactsMessagesController != null){
            FileTransferService.serverContactsMessagesController.client.removeListener(this);
        }
        // Marks the handler finished on the timeout and cancel paths as well.
        done = true;
        Log.d("TestSIP","response handler function done with result = " + respond  + " cancelled - " + cancelled);
        // The callback runs before the handler leaves the controller's list.
        m_callbackListener.OnResponseHandlerDone(receivedHeader, respond, cancelled,m_responseID);
        FileTransferService.serverContactsMessagesController.responseController.RemoveResponseHandler(this);
    }



    @Override
    public void OnMessageReceived(byte[] receivedMessage, InetAddress fromAddress){

        SIPHeader header = new SIPHeader(receivedMessage[0]);
        ByteArrayStream stream = new ByteArrayStream(receivedMessage, 1, receivedMessage.length);


        Log.d("TestSIP","OnMessageReceived in response handler");
        if (header.RID)
            header.reqID.SetValue(ConvertSIPData.ReadVarInt(stream));

        if (header.reqID.GetValue() == expected_seqNumber){
            Log.d("TestSIP","header.reqID == expected_seqNumber");
            if (header.ERR) {
                header.errorCode.SetValue(ConvertSIPData.ReadVarInt(stream));
                int len = ConvertSIPData.ReadVarInt(stream);
                if (len < 0 || len > receivedMessage.length)
                    len = 0;
                // The error text is kept on the header so the controller can pass it to
                // DeliverResult.
                header.errorText.SetValue(ConvertSIPData.convertByteArrayToString(stream, len));
            }

            // All three fields are set while holding the monitor, before notify, so the woken
            // sender sees a consistent result.
            synchronized (_waiter) {
                receivedHeader = header;
                respond = true;
                done = true;
                _waiter.notify();
            }
        }

    }


}
