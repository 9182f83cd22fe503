/*
 * Wraps one UDP socket. start binds it and runs a loop that hands each received datagram to the
 * onDataRecieved callback, and each send runs on its own thread. start must come before any send.
 * stop clears the flag before closing the socket, so the blocked receive fails and the loop ends
 * instead of retrying.
 */
package com.Tms;

import android.util.Log;

import com.Tms.Messages.TMSAcknowledgementMessage;
import com.Garraria.Utils;
import com.motorola.Console;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

public class Client {
    /**
     * Datagrams longer than this are truncated on receive.
     */
    static final int BUFFER_SIZE = 16384;
    protected DatagramSocket mDatagramSocket;
    int mPort = 0;
    protected boolean isRuning = false;
    /**
     * Null by default; while it is null, received packets are discarded.
     */
    protected OnDataRecieved onDataRecieved = null;

    public Client(int port) {
        this.mPort = port;
    }

    public boolean IsClientRuning() {
        return this.isRuning;
    }

    public void start() throws IOException {
        this.mDatagramSocket = new DatagramSocket(this.mPort);
        new Thread() {
            @Override
            public void run() {
                Client.this.startListenPort();
            }
        }.start();
    }

    public void stop() throws IOException {
        stopListenPort();
        Log.i("CLIENT !", getClass().getName() + " mDatagramSocket  == null " + (this.mDatagramSocket == null));
        DatagramSocket datagramSocket = this.mDatagramSocket;
        if (datagramSocket != null) {
            datagramSocket.close();
            this.mDatagramSocket = null;
            Log.i("CLIENT !", "mDatagramSocket closed and disconnected");
        }
    }

    void startListenPort() {
        Log.i("Client", getClass().getName() + ": startListenPort " + this.mPort);
        this.isRuning = true;
        // One buffer serves every receive, so the packet handed to the callback is overwritten by
        // the next datagram; a callback must copy whatever it keeps before returning.
        byte[] buffer = new byte[BUFFER_SIZE];
        while (this.isRuning) {
            DatagramPacket datagramPacket = new DatagramPacket(buffer, buffer.length);
            // A receive error is ignored and the loop tries again while isRuning holds. After stop
            // closes the socket the flag is already false, so the loop exits.
            try {
                this.mDatagramSocket.receive(datagramPacket);
                if (this.onDataRecieved != null) {
                    this.onDataRecieved.Recieve(datagramPacket);
                }
            } catch (IOException e) {
            }
        }
        Log.i("CLIENT !", "mDatagramSocket closing");
    }

    void stopListenPort() {
        Log.d("ConstructMessage", "isRuning stop");
        this.isRuning = false;
    }

    /**
     * Each call starts its own thread, so packets sent in quick succession may leave out of order,
     * and a failure is only logged.
     */
    void Send(final DatagramPacket sendPacket) {
        Log.d("ConstructMessage", "Send before thread");
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d("ConstructMessage", "Send run thread");
                try {
                    try {
                        Console.WriteLine("SENDING: [" + Utils.ConvertBytesToString(sendPacket.getData()) + "]");
                        Client.this.mDatagramSocket.send(sendPacket);
                    } catch (IOException e) {
                        Log.d("ConstructMessage", "Send exception thread " + e.getMessage());
                    }
                } catch (Exception e2) {
                }
            }
        }).start();
    }

    /**
     * Returns null before start and after stop.
     */
    public InetSocketAddress getLocalSocketAddress() {
        DatagramSocket datagramSocket = this.mDatagramSocket;
        if (datagramSocket != null) {
            return (InetSocketAddress) datagramSocket.getLocalSocketAddress();
        }
        return null;
    }

    /**
     * Replies to the original sender: the sender and recipient fields and both endpoints are all
     * taken from the incoming message's sender side.
     */
    protected void SendAckMessage(TMSMessage msg) {
        TMSAcknowledgementMessage ackMessage = new TMSAcknowledgementMessage();
        ackMessage.setSender(msg.getSender());
        ackMessage.setRecipient(msg.getSender());
        ackMessage.setSenderEndPoint(msg.getSenderEndPoint());
        ackMessage.setRecipientEndPoint(msg.getSenderEndPoint());
        ackMessage.setSuccess(true);
        // The request id is cut to 16 bits and split into low and high bytes: 4660 (0x1234) gives
        // a sequence of 52 and an extension of 18.
        short sequenceNumber = (short) msg.getRequestId();
        ackMessage.setSequenceNumber((byte) (sequenceNumber & 255));
        ackMessage.setSequenceNumberExt((byte) ((sequenceNumber >> 8) & 255));
        ConvertMessageInDataAndSend(ackMessage);
    }

    /**
     * If render throws, the error is logged and nothing is sent; otherwise Send addresses the
     * datagram to the recipient endpoint.
     */
    protected void ConvertMessageInDataAndSend(TMSMessage msg) {
        try {
            Log.d("ConstructMessage", "convert before render");
            byte[] bytearray = msg.render();
            Log.d("ConstructMessage", "convert after render");
            DatagramPacket gmessage = new DatagramPacket(bytearray, bytearray.length, msg.getRecipientEndPoint());
            Send(gmessage);
        } catch (IOException ex) {
            Log.d("ConstructMessage", "error on send " + ex.getMessage());
            ex.printStackTrace();
        }
    }
}
