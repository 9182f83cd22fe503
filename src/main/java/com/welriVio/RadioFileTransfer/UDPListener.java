/*
 * Receives UDP datagrams on one bound port and hands a copy of each to every registered
 * ReceivedMessagesListener, and sends datagrams from a second, unbound socket. start must run
 * first: it binds the receive socket and launches the receive thread, and until it succeeds Send
 * only logs a failure. stop ends the receive loop and closes both sockets. ResponseHandler objects
 * add and remove themselves from the listener list on other threads.
 */
package com.welriVio.RadioFileTransfer;

import android.util.Log;

import com.welriVio.FileTransferService;
import com.welriVio.Interfaces.ReceivedMessagesListener;
import com.welriVio.SIPMessage.SIPLogger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;

public class UDPListener {
    /**
     * Every access is synchronized on this list.
     */
    public final ArrayList<ReceivedMessagesListener> listeners = new ArrayList<>();
    /**
     * Receive socket bound to m_port; SendMessageTask checks it for null to tell whether the
     * listener is up.
     */
    DatagramSocket mDatagramSocket;
    /**
     * Outgoing packets use this socket's system-chosen port, not m_port.
     */
    private DatagramSocket sendSocket;

    private int m_port = 0;
    boolean isRunning = false;
    public UDPListener(int port) {
        m_port = port;
    }

    public void start() {
        try {
            // Created unbound so address reuse can be enabled before bind, as the option requires.
            mDatagramSocket = new DatagramSocket(null);
            mDatagramSocket.setReuseAddress(true);

            mDatagramSocket.bind(new InetSocketAddress(m_port));

            sendSocket = new DatagramSocket();
            sendSocket.setReuseAddress(true);
        } catch (SocketException e) {
            Log.d("TestUDP" , "Cant create new socket, error: " + e.getMessage());
            // without its port it does not listen at all; the sockets are closed and left null
            stop();
            return;
        }

        new Thread() {
            public void run() {
                startListenPort();
            }
        }.start();
    }

    public void setMessageRecivedListener(ReceivedMessagesListener _listener) {
        Log.d("TestUDP" , "Adding listener to UDP Server");
        synchronized (listeners) {
            listeners.add(_listener);
        }
    }

    void startListenPort() {

        Log.i("TestUDP" , getClass().getName() + ": startListenPort " + m_port + " listeners size = " + FileTransferService.server.listeners.size());
        isRunning = true;

        // One buffer is reused for every packet; receive truncates any datagram larger than 1024
        // bytes.
        byte[] buffer = new byte[1024];

        while (isRunning) {
            DatagramPacket dgram = new DatagramPacket(buffer, buffer.length);
            try {
                mDatagramSocket.receive(dgram);

                // Copying up to the packet length drops stale bytes left in the shared buffer by a
                // longer earlier packet.
                SIPLogger.getInstance().WriteBytesToLog(Arrays.copyOf(dgram.getData(), dgram.getLength()), dgram.getAddress());
                Log.d("TestUDP" , "Got message from "+ dgram.getAddress() + " current listeners number = " + listeners.size());

                synchronized (listeners) {
                    // Iterating a copy lets a callback add or remove listeners on this same thread
                    // without disturbing the loop, since the lock is reentrant.
                    ReceivedMessagesListener[] toArray = new ReceivedMessagesListener[listeners.size()];
                    listeners.toArray(toArray);
                    for (ReceivedMessagesListener l : toArray) {
                        // Each listener gets its own copy, so changes one makes don't reach the
                        // others or the buffer.
                        l.OnMessageReceived(Arrays.copyOf(dgram.getData(), dgram.getLength()), dgram.getAddress());
                    }
                }
                Thread.sleep(1);

            } catch (IOException e) {
                // Closing the socket in stop makes receive throw and land here; the loop then sees
                // isRunning false and exits.
                Log.d("TestUDP" , "IOException in UDPListener with message: " + e.getMessage());
            } catch (InterruptedException e) {
                Log.d("TestUDP" , "IOException in UDPListener with message: " + e.getMessage());
            }
        }

        Log.d("TestUDP" , "mDatagramSocket closing");
    }

    public void removeListener(ReceivedMessagesListener _listener) {
        Log.d("TestUDP" , "Removing listener");
        synchronized (listeners) {
            listeners.remove(_listener);
        }
    }

    public void stop() {
        // Clearing the flag before closing lets the receive thread leave its loop on the resulting
        // exception instead of retrying.
        stopListenPort();
        Log.d("TestUDP" , this.getClass().getName() + " mDatagramSocket  == null " + (mDatagramSocket == null));
        if (mDatagramSocket != null) {
            mDatagramSocket.close();
            mDatagramSocket = null;
            Log.d("TestUDP" , "mDatagramSocket closed and disconnected");
        }
        if (sendSocket != null) {
            sendSocket.close();
            sendSocket = null;
        }
    }

    void stopListenPort() {
        isRunning = false;
    }

    public void Send(DatagramPacket p) {
        try {
            if (p.getAddress() != null) {
                Log.d("TestUDP" , "Send bytes in client " + p.getAddress().getHostAddress());
            }
            if (sendSocket == null)
                throw new SocketException("no socket to send from");
            sendSocket.send(p);
        } catch (IOException e) {
            Log.d("DataTransferQueue", e.getMessage());
        }
    }
}
