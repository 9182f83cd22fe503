/*
 * Sends a register or unregister request over UDP on a background thread and resends it until a
 * matching reply arrives or the timeout passes, then broadcasts the outcome. The constructor
 * registers the handler as a message listener on the shared client, stores the request and starts
 * the thread. OnMessageReceived runs for incoming messages, matches the request ID against the
 * expected sequence number, and records either the error text or the username and keys. It then
 * sets done and notifies _waiter so the sending loop stops. After the loop the listener is removed
 * and a "registerResult" or "unregisterResult" broadcast carries username, result, and keys or an
 * error message.
 */
package com.welriVio.SIPMessage;

import android.util.Log;

import com.company.product.Broadcaster;
import com.welriVio.FIlesMessages.ByteArrayStream;
import com.welriVio.FileTransferService;
import com.welriVio.Interfaces.ReceivedMessagesListener;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;

public class SIPRegistrationResponseHandler implements ReceivedMessagesListener {

    private byte[] m_message;
    private long m_timeout;
    private InetAddress m_address;
    /**
     * Only a reply whose request ID equals this value is treated as the answer; any other message
     * is ignored.
     */
    private int expected_seqNumber;
    /**
     * Monitor the sending thread waits on; OnMessageReceived notifies it so a pending wait ends
     * early.
     */
    private final Object _waiter = new Object();
    private boolean done = false;
    /**
     * Set to true only by OnMessageReceived for a matching reply without the ERR flag.
     */
    private boolean success = false;
    private String errorMessage = "";
    /**
     * True for register, false for unregister; picks the broadcast command name and whether the
     * reply body is parsed for username and keys.
     */
    private boolean registerType;
    private ArrayList<KeyStruct> receivedRegisterKeys = new ArrayList<>();
    private String userName = "";


    SIPRegistrationResponseHandler(byte[] m_message, long timeout, InetAddress address, int expectedSeqNumber, boolean isRegister) {
        Log.d("SIP", "Starting response handler");

        // The listener is registered before the thread starts sending, so a reply to the first
        // send can already be matched.
        FileTransferService.serverContactsMessagesController.client.setMessageRecivedListener(this);
        this.m_message = m_message;
        m_timeout = timeout;
        m_address = address;
        expected_seqNumber = expectedSeqNumber;
        registerType = isRegister;

        // Hex dump of the request, e.g. bytes 0x01, 0xAB give "01, ab"; setLength removes the
        // trailing ", ", so m_message must hold at least one byte or the length becomes -2 and
        // throws.
        StringBuilder sb = new StringBuilder();
        for (byte b : m_message) {
            sb.append(String.format("%02x, ", b & 0xff));
        }
        sb.setLength(sb.length() - 2);
        Log.d("TestMessage", sb.toString());

        // Started last, after every field the thread reads has been assigned.
        StartResponseThread();
    }

    private void StartResponseThread() {
        Thread registerThread = new Thread() {
            public void run() {
                super.run();
                try {
                    SendMessageAndWaitForResponse();
                } catch (InterruptedException e) {
                    Log.d("TestUDP", e.getMessage());
                }
            }
        };
        registerThread.start();
    }


    /**
     * Each round waits up to 2 s, sends if still not done, then waits up to 13 s; a notify ends
     * either wait early. With a 30000 ms timeout and no reply, sends go out at about 2 s and 17 s,
     * and the check at about 30 s ends the loop. While the radio is disconnected or the client is
     * null, the body does nothing and the loop re-checks at once until timeout or done.
     */
    private void SendMessageAndWaitForResponse() throws InterruptedException {
        Log.d("TestUDP", "Starting response handler function" + "done var = " + done + " timer is " + m_timeout);

        String connectionState = !FileTransferService.radioDisconected + " " + FileTransferService.serverContactsMessagesController.client;
        Log.d("TestUDP", String.valueOf(connectionState != null));
        long startTime = System.currentTimeMillis(); // get the start time

        while ((System.currentTimeMillis() - startTime) < m_timeout && !done) {
            synchronized (_waiter) {
                if (!FileTransferService.radioDisconected && FileTransferService.serverContactsMessagesController.client != null) {
                    // A reply that arrives during this wait sets done, so the send below is
                    // skipped.
                    _waiter.wait(2000);


                    if (!done) {
                        // The destination port always comes from SIPMessageController.m_port, not
                        // from the address.
                        DatagramPacket packetToSend = new DatagramPacket(m_message, m_message.length, m_address, SIPMessageController.m_port);
                        FileTransferService.serverContactsMessagesController.client.Send(packetToSend);

                        // create a string representation of the current time
                        String time = new SimpleDateFormat("yyyy-mm-dd hh:mm:ss").format(new Date());
                        //logging to file
                        ByteArrayStream msg = new ByteArrayStream(m_message);
                        // The outgoing bytes are parsed back only to build readable log text:
                        // first byte is the header, then a var-int length, then the registration
                        // body.
                        int header = msg.read();
                        SIPHeader sipHeader = new SIPHeader((byte) header);
                        // skip the length field before the message body
                        ConvertSIPData.ReadVarInt(msg);
                        SIPRegistrationMessage msgNew = new SIPRegistrationMessage(msg, m_address, sipHeader);
                        String msgToLog = "    " + time + " SEND to " + m_address.getHostAddress() + ", Message: \n" + msgNew.ToString();
                        SIPLogger.getInstance().WriteToLog(msgToLog);
                    }

                    // Waits up to 13 s for the reply before the next round resends.
                    _waiter.wait(13000);
                }
            }
        }
        Log.d("TESTTESTTEST", "LEFT WHILE LOOP");

        if (FileTransferService.serverContactsMessagesController != null) {
            FileTransferService.serverContactsMessagesController.client.removeListener(this);
        }

        // Marks the handler finished on the timeout path too, not only when a reply arrived.
        done = true;
        HashMap<String, String> commandParams = new HashMap<String, String>();
        commandParams.put("username", userName);
        if (success) {
            commandParams.put("result", String.valueOf(true));

            // if call is register send keys
            if (registerType && receivedRegisterKeys.size() > 0) {
                // add keys
                JSONArray keys = new JSONArray();
                for (int i = 0; i < receivedRegisterKeys.size(); i++) {
                    keys.put(receivedRegisterKeys.get(i).createJsonFromStruct());
                }
                // With two keys this yields {"keys" : [k1,k2]}, passed as one string parameter.
                String jsonToSend = "{\"keys\" : " + keys.toString();
                jsonToSend += "}";

                commandParams.put("keys", jsonToSend);
            }

            Log.d("TESTTESTTEST", "SENDING SUCCESS BROADCAST");

            if (registerType) {
                Broadcaster.SendBroadcastCommand(FileTransferService.mContext.getApplicationContext(), "registerResult", commandParams);
            } else {
                Broadcaster.SendBroadcastCommand(FileTransferService.mContext.getApplicationContext(), "unregisterResult", commandParams);
            }
        } else {
            // Elapsed time decides the text: past the timeout it becomes "Request timeout",
            // otherwise it keeps the text from an error reply.
            if ((System.currentTimeMillis() - startTime) >= m_timeout)
                errorMessage = "Request timeout";
            commandParams.put("result", String.valueOf(false));
            commandParams.put("message", this.errorMessage);
            Log.d("TESTTESTTEST", "SENDING ERROR BROADCAST " + errorMessage);


            if (registerType) {
                Broadcaster.SendBroadcastCommand(FileTransferService.mContext.getApplicationContext(), "registerResult", commandParams);
            } else {
                Broadcaster.SendBroadcastCommand(FileTransferService.mContext.getApplicationContext(), "unregisterResult", commandParams);
            }
        }
    }


    @Override
    public void OnMessageReceived(byte[] receivedMessage, InetAddress fromAddress) {
        // The first byte holds the header flags; the rest is read from index 1.
        SIPHeader header = new SIPHeader(receivedMessage[0]);
        ByteArrayStream stream = new ByteArrayStream(receivedMessage, 1, receivedMessage.length);

        Log.d("TestSIP", "OnMessageReceived in response handler");
        // Without the RID flag, reqID keeps whatever value the SIPHeader constructor gave it.
        if (header.RID)
            header.reqID.SetValue(ConvertSIPData.ReadVarInt(stream));

        if (header.reqID.GetValue() == expected_seqNumber) {
            Log.d("TestSIP", "header.reqID == expected_seqNumber");
            if (header.ERR) {
                header.errorCode.SetValue(ConvertSIPData.ReadVarInt(stream));
                int len = ConvertSIPData.ReadVarInt(stream);
                // A negative length or one longer than the whole packet is clamped to 0, so e.g.
                // len 300 in a 20-byte packet gives an empty error text.
                if (len < 0 || len > receivedMessage.length)
                    len = 0;
                errorMessage = ConvertSIPData.convertByteArrayToString(stream, len);
                success = false;
                //logging to file
                String time = new SimpleDateFormat("yyyy-mm-dd hh:mm:ss").format(new Date());
                String msgToLog = "    " + time + " Received from " + m_address.getHostAddress() + ", Message: \n" + "error in register message " + errorMessage;
                SIPLogger.getInstance().WriteToLog(msgToLog);
            } else {
                // For unregister the body is not parsed; a matching non-error reply is enough for
                // success.
                if (registerType) {
                    SIPRegistrationMessage receivedMessageNew = new SIPRegistrationMessage(stream, fromAddress, header);
                    userName = receivedMessageNew.userName;
                    Log.d("Unity", "USERNAME = " + userName);

                    // A reply with no key structs leaves any previously stored keys in place.
                    if (receivedMessageNew.keyStructs.size() > 0) {
                        receivedRegisterKeys = receivedMessageNew.keyStructs;
                    }
                    //logging to file
                    String time = new SimpleDateFormat("yyyy-mm-dd hh:mm:ss").format(new Date());
                    String msgToLog = "    " + time + " Received from " + m_address.getHostAddress() + ", Message: \n" + receivedMessageNew.ToString();
                    SIPLogger.getInstance().WriteToLog(msgToLog);
                }
                success = true;
            }
            // done is set before notify so the sending thread, once awake, sees it and stops
            // resending.
            done = true;
            synchronized (_waiter) {
                _waiter.notify();
            }
        }
    }



}
