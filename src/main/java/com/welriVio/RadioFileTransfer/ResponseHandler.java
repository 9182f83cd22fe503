/*
 * Waits for a matching reply to one outgoing UDP message, resending it until a reply arrives, the
 * timeout runs out or the task disappears. The constructor registers the handler as a packet
 * listener on the shared UDPListener and in ResponseListenerController's list, then starts a
 * worker thread. OnMessageReceived runs on the listener's receive thread, while
 * SendMessageAndWaitForResponse runs on the worker; the two share the done and respond flags and
 * the _waiter monitor. When the wait ends, the worker unregisters from both and reports respond
 * and cancelled to the controller's ResponseOnMessageSend.
 */
package com.welriVio.RadioFileTransfer;

import android.util.Log;

import com.welriVio.FIlesMessages.MessageTypes;
import com.welriVio.FileTransferService;
import com.welriVio.Interfaces.ReceivedMessagesListener;
import com.welriVio.Interfaces.SystemMessageCallback;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.ArrayList;

public class ResponseHandler implements ReceivedMessagesListener
{
    /**
     * Exact bytes resent on each attempt; its RTP header fields are read only for logging.
     */
    private byte[] m_message;
    /**
     * Task id. A reply counts only when its RTP SSRC equals this value, and it also keys the task
     * lookups and the final callback.
     */
    public int m_responseID;
    private TaskInfoContainer currentTask;
    /**
     * Payload types accepted as the reply; a reply of any one of them matches.
     */
    private ArrayList<Integer> m_requestResponseType;
    /**
     * Set true on a matching reply, and set again once the worker finishes.
     */
    public boolean done = false;
    /**
     * True only after a matching reply; this is the success value passed to the callback.
     */
    private boolean respond = false;
    /**
     * Monitor the worker waits on between resends and the receive thread notifies on a match.
     */
    private final Object _waiter = new Object();
    private SystemMessageCallback m_callbackListener;
    private long m_timeout;
    private InetAddress m_address;
    /**
     * A reply must carry exactly this RTP sequence number.
     */
    public int expected_seqNumber;
    /**
     * Public. When true, the loop stops at its next check. The loop also sets it itself when the
     * task is no longer listed.
     */
    public boolean cancelled = false;

    /**
     * Space-separated names of the accepted types, built once for log lines.
     */
    private StringBuilder types = new StringBuilder();

    ResponseHandler(byte[] _message, int _id, ArrayList<Integer> _requestResponseType, long responseTimeout, InetAddress address, int seqNumber)
    {
        for (Integer type: _requestResponseType)
        {
            types.append(MessageTypes.GetNameByID(type)).append(" ");
        }

        Log.d("TestUDP" , "Starting response handler waiting for" + types);
        // Registration comes before the thread starts, so a reply arriving right after the first
        // send already reaches this handler.
        FileTransferService.server.setMessageRecivedListener(this);
        m_message = _message;
        m_responseID = _id;
        currentTask = TaskInfoContainer.GetTaskByID(m_responseID);
        m_requestResponseType = _requestResponseType;
        m_callbackListener = FileTransferService.responseListenerController;
        FileTransferService.responseListenerController.AddResponseHandler(this);
        m_timeout = responseTimeout;
        m_address = address;
        expected_seqNumber = seqNumber;
        StartResponseThread();
    }

    @Override
    public void OnMessageReceived(byte[] message, InetAddress remote)
    {
        // Three header checks must all pass: the SSRC is this task's id, the payload type is in
        // the accepted list, and the sequence number equals expected_seqNumber. Anything else is
        // ignored, since every registered handler sees the same packets.
        if (ConvertData.GetRTPHeader(message).ssrcId == m_responseID && m_requestResponseType.contains((int) ConvertData.GetRTPHeader(message).payloadType) && ConvertData.GetRTPHeader(message).sequenceNum == expected_seqNumber)
        {
            // Payload type 123 only counts as answered when it matches the last system sequence number
            if ((int) ConvertData.GetRTPHeader(message).payloadType == MessageTypes.Report)
            {
                // Example: with systemSequenceNumbers [4, 9], a Report with sequence 9 (and
                // expected_seqNumber 9) ends the wait, while one with sequence 4 is ignored even
                // if expected_seqNumber is 4.
                if (currentTask.systemSequenceNumbers.get(currentTask.systemSequenceNumbers.size() - 1) == ConvertData.GetRTPHeader(message).sequenceNum)
                {
                    respond = true;
                    done = true;

                    // The flags are set before notifying, so the worker sees done when it wakes.
                    // The notify needs the monitor that the worker holds from send until wait
                    // releases it, so a reply landing between those two steps is delayed, not
                    // lost.
                    synchronized (_waiter)
                    {
                        _waiter.notify();
                    }
                }
            }
            else
            {
                respond = true;
                done = true;

                synchronized (_waiter)
                {
                    _waiter.notify();
                }
            }
        }
    }

    private void StartResponseThread()
    {
        new Thread()
        {
            @Override
            public void run()
            {
                super.run();
                try {
                    SendMessageAndWaitForResponse();
                } catch (IOException | InterruptedException e) {
                    Log.d("TestUDP" , e.getMessage());

                    // A send or wait failure is reported as neither answered nor cancelled, which
                    // the controller treats like a timeout.
                    m_callbackListener.ResponseOnMessageSend(false, m_responseID, false);
                }
            }
        }.start();
    }

    private void SendMessageAndWaitForResponse() throws IOException, InterruptedException
    {
        Log.d("TestUDP" , "Starting response handler function" + "done var = " + done + " timer is " + m_timeout);

        // Example: with m_timeout 150000 ms and no reply, sends happen at about 0, 60 and 120 s.
        // The check at 180 s fails and the loop ends, because each wait lasts up to 60 s whatever
        // time is left.
        long timerStart = System.currentTimeMillis();
        while ((System.currentTimeMillis() - timerStart) < m_timeout && !done && !cancelled)
        {
            // The task must still be listed; an expected_seqNumber of 800 bypasses this check.
            if (TaskInfoContainer.containsID(m_responseID) || expected_seqNumber == 800)
            {
                synchronized (_waiter)
                {
                    // While the radio is down or there is no server, the loop skips sending and
                    // re-tests its conditions at once, without waiting.
                    if (FileTransferService.radioDisconected || FileTransferService.server == null)
                    {
                        continue;
                    }

                    // Locked only so the handler count in the log is read consistently.
                    synchronized (FileTransferService.responseListenerController.currentResponseHandlers)
                    {
                        Log.d("TestUDP" , "Sending packet and waiting response " + MessageTypes.GetNameByID((int) ConvertData.GetRTPHeader(m_message).payloadType) + " with seq = " + ConvertData.GetRTPHeader(m_message).sequenceNum + " waiting for " + types + " for id = " + ConvertData.GetRTPHeader(m_message).ssrcId + " address = " + m_address.toString() + " response listeners number = " + FileTransferService.responseListenerController.currentResponseHandlers.size() + " expected seq number = " + expected_seqNumber);
                    }

                    // Datagrams always go to port 4004 on the stored address.
                    DatagramPacket prepare = new DatagramPacket(m_message, m_message.length, m_address, 4004);
                    FileTransferService.server.Send(prepare);

                    // Wakes on a matching reply, after 60 s, or spuriously. Any wake without done
                    // triggers another send if time remains.
                    _waiter.wait(60 * 1000);
                }
            }
            else
            {
                Log.d("TestUDP", "No such ID in response handler");
                cancelled = true;
                break;
            }
        }

        // Unregistering first stops further callbacks into this handler.
        if (FileTransferService.server != null)
        {
            FileTransferService.server.removeListener(this);
        }

        // Marks the handler finished whether it was answered, timed out or cancelled.
        done = true;

        Log.d("TestUDP" , "response handler function done with result = " + respond + " cancelled - " + cancelled);
        // The callback runs on this worker thread.
        m_callbackListener.ResponseOnMessageSend(respond, m_responseID, cancelled);

        if (FileTransferService.responseListenerController != null)
        {
            FileTransferService.responseListenerController.RemoveResponseHandler(this);
        }
    }
}
