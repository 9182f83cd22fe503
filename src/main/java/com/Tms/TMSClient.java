/*
 * Sends and receives TMS text messages over UDP, with queued and paced sending and tracking of
 * acknowledgements. Callers build messages through the SendTextMessage methods, which resolve the
 * radio's IPv4 address and put the message on tmsQueue. A background thread started by start()
 * drains the queue, pausing before and after each send, and records messages that need an
 * acknowledgement in sentMessages. A one-shot 30-second timer moves every unacknowledged message
 * back onto the queue, and an incoming acknowledgement removes its entry and fires the delivery
 * callback. Incoming text messages go to the receive callback, and queued messages can be saved to
 * and restored from shared preferences.
 */
package com.Tms;

import android.content.Context;
import android.util.Log;
import android.util.LongSparseArray;

import com.Tms.Messages.TMSAcknowledgementMessage;
import com.Tms.Messages.TMSSimpleTextMessage;
import com.Garraria.Utils;
import com.company.product.Preferences;
import com.company.product.TMSService;
import com.welriVio.CurrentConfig;
import com.motorola.Console;
import com.motorola.Messages.MessageParseException;
import com.motorola.Radio;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TMSClient extends Client {
    Map<Long, TMSMessage> NotDeliveredMessages = new HashMap<>();

    /**
     * Messages sent and still awaiting an acknowledgement, keyed by request id. Its monitor also
     * guards startMessagesSendTime and resendTimer in the sender loop, the timer task and the
     * acknowledgement handler.
     */
    private final LongSparseArray<TMSSimpleTextMessage> sentMessages = new LongSparseArray<>();
    /**
     * Set while a resend is scheduled; null tells the sender loop to schedule one with the next
     * tracked message.
     */
    private Timer resendTimer;
    OnDeliverMessageEvent OnDeliveredSendedMessage = null;
    OnTMSSimpleMessageRecieveEvent OnTMSSimpleMessageRecieve = null;
    OnTMSMessageTimeout OnTMSMessageTimeoutEvent = null;
    /**
     * Time in milliseconds when each request id was first tracked. Resends do not reset it, so the
     * timeout check in the sender loop measures from the first attempt; an entry leaves only on
     * timeout or acknowledgement.
     */
    private HashMap<Long,Long> startMessagesSendTime = new HashMap<Long, Long>();
    private int currentRequestID = 0;
    private int tries = 0;

    private int triesThreshold;
    /**
     * Pause in milliseconds taken both before and after each poll of the queue; a notify on
     * _waitor cuts either pause short.
     */
    private final int sendTMSDelay = 1500;

    /**
     * Concurrent queue because callers and the resend timer add to it while the sender thread
     * polls it.
     */
    public Queue<TMSSimpleTextMessage> tmsQueue = new ConcurrentLinkedQueue<>();
    /**
     * Monitor the sender thread sleeps on; NotifyWaitor wakes it.
     */
    private final Object _waitor = new Object();

    public TMSClient(int NetworkID, int port) {
        super(port);
        // NetworkID is narrowed to a byte, so only its low eight bits are passed on.
        CAINetwork.setNetworkID((byte)NetworkID);
        // Every datagram the base client receives is handed to DataRecieved.
        onDataRecieved = new OnDataRecieved() {
            @Override
            public void Recieve(DatagramPacket receivePacket) {
                DataRecieved(receivePacket);
            }
        };
    }

    @Override
    public void start() throws IOException {
        // isRuning must be set before the sender thread starts, because the loop exits at once if
        // it reads false.
        super.start();
        isRuning = true;
        Log.d("ConstructMessage", "Start run");
        startQueue();
        Log.d("ConstructMessage", "Finish run");
    }

    /**
     * Also wakes the sender thread, so it sees isRuning false and ends.
     */
    @Override
    public void stop() throws IOException {
        super.stop();
        NotifyWaitor();
    }

    /**
     * Messages rebuilt by the last ResolveSavedMessages call, kept for TestSend to queue again;
     * null after a failed restore.
     */
    List<TMSSimpleTextMessage> list = new ArrayList<>();

    private void startQueue()
    {
        run();
        NotifyWaitor();
    }

    private void run() {
        new Thread() {
            @Override
            public void run() {
                // Each pass either sleeps while idle or sends at most one queued message; the loop
                // ends only when isRuning is found false at the top.
                while (true) {
                    if (!isRuning) {
                        break;
                    }
                    // While idle the thread blocks with no timeout until NotifyWaitor is called;
                    // AddToQueue and stop both call it.
                    if (Idle()) {
                        try {
                            Wait();
                            continue;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            continue;
                        }
                    }
                    Log.d("ConstructMessage", "SENDING MESSAGE IN QUEUE " + CurrentConfig.timeout + " " + startMessagesSendTime.size());
                    try {
                        Wait(sendTMSDelay);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // poll can return null when the queue is empty but acknowledgements are still
                    // pending, since Idle is then false; such a pass only logs and pauses.
                    TMSSimpleTextMessage message = tmsQueue.poll();
                    if(message != null) {
                        if(message.isAcknowledgementRequired()) {
                            synchronized (sentMessages) {
                                long requestID = message.getRequestId();
                                long timeNow = System.currentTimeMillis();
                                // A request id of 0 is neither tracked nor timed, so such a
                                // message is sent with no resend.
                                if (requestID != 0) {

                                    // First time this id is seen: record its start time and keep
                                    // the message for resend until it is acknowledged.
                                    if(!startMessagesSendTime.containsKey(requestID)) {
                                        startMessagesSendTime.put(requestID, timeNow);
                                        sentMessages.put(requestID, message);
                                    }
                                    else {
                                        // Example: with CurrentConfig.timeout at 60000 and the
                                        // first attempt at t=0, a resend polled at t=90000 fires
                                        // the timeout callback and the id stops being tracked,
                                        // though the message still goes out once more below.
                                        if(timeNow - startMessagesSendTime.get(requestID) > CurrentConfig.timeout) {
                                            startMessagesSendTime.remove(requestID);
                                            if (OnTMSMessageTimeoutEvent != null) {
                                                OnTMSMessageTimeoutEvent.timeout(message);
                                            }
                                        }
                                        else {
                                            // Within the timeout the resent message is tracked
                                            // again, because ResendSentMessages cleared
                                            // sentMessages when it queued it.
                                            sentMessages.put(requestID, message);
                                        }
                                    }
                                }

                                // Only one resend timer is scheduled at a time; after each firing
                                // a new one is scheduled here once a tracked message is sent
                                // again.
                                if(resendTimer == null) {
                                    StartResendTimer();
                                }
                            }
                        }
                        // Every polled message is sent, whatever the tracking outcome above.
                        ConvertMessageInDataAndSend(message);
                    }
                    else {
                        Log.d("ConstructMessage", "MESSAGE Is NULL");
                    }
                    try {
                        Wait(sendTMSDelay);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                Log.d("ConstructMessage", "Thread stop");
            }
        }.start();
    }

    /**
     * Each addition wakes the sender so it leaves an idle wait or a pause early.
     */
    private void AddToQueue(TMSSimpleTextMessage message) {
        tmsQueue.add(message);
        Log.d("ConstructMessage", "Added message with text = " + message.getMessageText()+ " in queue" + tmsQueue.size());
        NotifyWaitor();
    }

    public void NotifyWaitor() {
        // notify wakes a single waiter, which here is the sender thread.
        synchronized (_waitor) {
            _waitor.notify();
        }
    }

    /**
     * Nothing queued or pending, or no radio connection: the sender has nothing to do.
     */
    private boolean Idle() {
        return (tmsQueue.isEmpty() && sentMessages.size() == 0) || !TMSService.connectedToRadio;
    }

    private void Wait() throws InterruptedException {
        synchronized (_waitor) {
            // Checked again under the monitor, so a message queued or a stop that comes after the
            // sender's first check is not missed: its notify comes only once this wait has begun.
            if (isRuning && Idle())
                _waitor.wait();
        }
    }

    /**
     * Used for pacing; unlike Wait() it does not recheck Idle and returns after the delay or at
     * the first notify.
     */
    private void Wait(long delay) throws InterruptedException {
        synchronized (_waitor) {
            _waitor.wait(delay);
        }
    }

    /**
     * One-shot: the task runs once, 30000 ms after scheduling, and does not repeat by itself.
     */
    private void StartResendTimer() {
        Log.d("ConstructMessage", "Starting resend timer");
        resendTimer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                ResendSentMessages();
            }
        };
        resendTimer.schedule(timerTask, 30000);
    }

    /**
     * Moves every unacknowledged message back onto the queue, highest request id first. It then
     * clears sentMessages so the sender loop re-tracks each message as it goes out, and clears
     * resendTimer so a new timer is scheduled then. Start times stay in place, so repeated resends
     * still count toward the timeout.
     */
    private void ResendSentMessages() {
        synchronized (sentMessages) {
            Log.d("ConstructMessage", "ResedSentMessages invoke");
            for(int i = sentMessages.size()-1; i >= 0; i--) {
                AddToQueue(sentMessages.valueAt(i));
            }
            sentMessages.clear();
            resendTimer = null;
        }
    }

    public void SetOnDeliveredSendedMessage(OnDeliverMessageEvent OnDeliveredSendedMessage) {
        this.OnDeliveredSendedMessage = OnDeliveredSendedMessage;
    }

    public void SetOnTMSMessageTimeoutEvent(OnTMSMessageTimeout OnTMSMessageTimeoutEvent) {
        this.OnTMSMessageTimeoutEvent = OnTMSMessageTimeoutEvent;
    }

    public void SetOnRecieveMessageEvent(OnTMSSimpleMessageRecieveEvent OnTMSSimpleMessageRecieve) {
        this.OnTMSSimpleMessageRecieve = OnTMSSimpleMessageRecieve;
    }

    /**
     * Uses the radio's own id and type; direct messages ask for an acknowledgement.
     */
    public void SendTextMessage(Radio recpRadio, int cai, int secondOctet, String message, long date, int requestId) {
        Console.WriteLine("SendTextMessage cai "+cai);
        ConstructMessage(requestId, recpRadio.getId(), cai,secondOctet, recpRadio.getRadioType(), message, date, false);
    }

    /**
     * Group messages use radio type 1 and ask for no acknowledgement, so they are sent once and
     * never tracked.
     */
    public void SendGroupTextMessage(int radioID, int cai, int secondOctet, String message, long date, int requestId) {
        ConstructMessage(requestId, radioID, cai,secondOctet, 1, message, date, true);
    }

    public void SendTextMessage(int radioID, int cai, int secondOctet, String message, long date, int requestId) {
        Radio recpRadio = new Radio(radioID);
        SendTextMessage(recpRadio, cai, secondOctet, message, date, requestId);
    }

    /**
     * Resolves the recipient's IPv4 address from cai and radio id, builds a TMSSimpleTextMessage
     * from the local socket and queues it; the actual send happens later on the sender thread.
     */
    void ConstructMessage(int requestId, int radioID, int cai, int secondOctet, int radioType, String message,long date, boolean group) {
        Console.WriteLine("ConstructMessage cai "+cai);
        InetSocketAddress recipientTmsAddress ;
        Inet4Address radioIp ;
        try {
            radioIp = CAINetwork.getAddressByCAIandRadioID(cai, radioID);
        } catch (UnknownHostException e) {
            // If the address cannot be resolved the message is dropped without any callback.
            return;
        }
        Console.WriteLine("ConstructMessage radioIp : "+radioIp+";"+secondOctet);
        try {
            byte[] addrBytes = radioIp.getAddress();
            if(secondOctet < 0) secondOctet = 0;
            addrBytes[0] += (byte) secondOctet;
            radioIp = (Inet4Address)Inet4Address.getByAddress(addrBytes);
            Console.WriteLine("ConstructMessage radioIp finish : "+Utils.ConvertBytesToString(radioIp.getAddress()));
        } catch (UnknownHostException e) {
            // If rebuilding fails, radioIp keeps the address resolved above.
            e.printStackTrace();
        }
        InetSocketAddress localSocketAddress = getLocalSocketAddress();
        Log.d("TestCAI","sender address" +localSocketAddress.getAddress());

        // The recipient port is the local port, so both sides use the same port.
        recipientTmsAddress = new InetSocketAddress(radioIp, getLocalSocketAddress().getPort());
        TMSSimpleTextMessage tmsTextMessage = new TMSSimpleTextMessage();
        tmsTextMessage.MessageID = requestId;
        tmsTextMessage.setRecipientEndPoint(recipientTmsAddress);
        tmsTextMessage.setRecipient(recipientTmsAddress.getAddress());
        tmsTextMessage.setSenderEndPoint(localSocketAddress);
        tmsTextMessage.setSender(localSocketAddress.getAddress());
        // The request id is split into two bytes: 4660 (0x1234) gives sequence number 0x34 and
        // extension 0x12; bits above 16 are dropped.
        tmsTextMessage.setSequenceNumber((byte) (requestId & 0xff));
        tmsTextMessage.setSequenceNumberExt((byte) ((requestId >> 8) & 0xff));

        // Text is sent with a leading CRLF.
        tmsTextMessage.setMessageText("\r\n" + message);
        if (!group)
            tmsTextMessage.getFirstHeader().setAcknowledgementRequired(true);
        else
            tmsTextMessage.getFirstHeader().setAcknowledgementRequired(false);

        tmsTextMessage.setDate(new Date(date));
        AddToQueue(tmsTextMessage);
        Console.WriteLine(">>>SEND:DATE = "+date+";tmsTextMessage.getRequestId() = "+tmsTextMessage.getRequestId()+tmsTextMessage.getFirstHeader().isAcknowledgementRequired());
    }

    /**
     * Parses each incoming datagram, sets sender and recipient from the socket addresses, and
     * dispatches by message type.
     */
    void DataRecieved(DatagramPacket receivePacket) {

        final InetSocketAddress senderSocketAddress = (InetSocketAddress) receivePacket.getSocketAddress();
        Log.d("ConstructMessage", "received from address" + receivePacket.getSocketAddress());
        TMSMessage tmsMessage = null;
        try {
            // Only the received length is copied, since the packet buffer can be larger than the
            // datagram.
            tmsMessage = TMSMessage.createMessage(Arrays.copyOfRange(receivePacket.getData(), 0, receivePacket.getLength()),
                    senderSocketAddress.getAddress(), getLocalSocketAddress().getAddress());

            tmsMessage.setSender(senderSocketAddress.getAddress());
            tmsMessage.setRecipient(getLocalSocketAddress().getAddress());
            tmsMessage.setSenderEndPoint(senderSocketAddress);
            tmsMessage.setRecipientEndPoint(getLocalSocketAddress());

            // MessageID mirrors the request id for the callbacks.
            tmsMessage.MessageID = (int)tmsMessage.getRequestId();

            if (tmsMessage instanceof TMSAcknowledgementMessage) {
                Log.d("ConstructMessage", "Receoved TMSAcknowledgementMessage");
                Log.d("ConstructMessage", " " + tmsMessage.getRequestId());
                synchronized (sentMessages) {
                    // Acknowledgements for ids not pending (already acknowledged, cleared for a
                    // resend, or never tracked) are ignored.
                    if (sentMessages.get(tmsMessage.getRequestId()) != null) {
                        Console.WriteLine("TMS DataRecieved message id "+tmsMessage.getRequestId()+";");
                        if(OnDeliveredSendedMessage != null) {
                            OnDeliveredSendedMessage.deliver(sentMessages.get(tmsMessage.getRequestId()));
                        }
                        sentMessages.remove(tmsMessage.getRequestId());
                        startMessagesSendTime.remove(tmsMessage.getRequestId());
                        // When the last pending message is acknowledged, the scheduled resend is
                        // cancelled.
                        if(sentMessages.size() == 0) {
                            Log.d("ConstructMessage", "Closing resend timer");
                            resendTimer.cancel();
                            resendTimer = null;
                        }
                    }
                }
            }
            else if(tmsMessage instanceof  TMSSimpleTextMessage) {
                Console.WriteLine("<TMS DataRecieved MESSAGE>"+((TMSSimpleTextMessage) tmsMessage).getMessageText()+" :: ID = "+tmsMessage.MessageID+";"+((TMSSimpleTextMessage) tmsMessage).getSequenceNumber()+";"+((TMSSimpleTextMessage) tmsMessage).getSequenceNumberExt());
                if(OnTMSSimpleMessageRecieve != null) {
                    OnTMSSimpleMessageRecieve.Recieve((TMSSimpleTextMessage) tmsMessage);
                }
            }
            // Any parsed message whose header asks for it is acknowledged, whatever its type.
            if (tmsMessage.getFirstHeader().isAcknowledgementRequired()) {
                SendAckMessage(tmsMessage);
            }
        }
        catch(MessageParseException ex)
        {
            // Unparsable datagrams are only logged.
            Console.WriteLine("MessageParseException "+ex.getMessage());
        }

    }

    /**
     * Drains the whole queue into a JSON array stored under QueuedTMSMessages and returns true
     * only if at least one message was saved. Messages in sentMessages awaiting acknowledgement
     * are not included.
     */
    public boolean SaveQueuedMessages(Context context) {

        JSONArray array = new JSONArray();
        while (!tmsQueue.isEmpty()) {
            try {
                // peek then remove, so a message leaves the queue only once its JSON is built or
                // its conversion fails.
                TMSSimpleTextMessage message = tmsQueue.peek();
                JSONObject json = new JSONObject();
                json.put("MessageID", message.MessageID);
                json.put("setRecipientEndPoint", message.getRecipientEndPoint().getHostString());
                json.put("setRecipient", message.getRecipient().getHostAddress());
                json.put("setSenderEndPoint", message.getSenderEndPoint().getHostString());
                json.put("setSender", message.getSender().getHostAddress());
                json.put("setSequenceNumber", message.getSequenceNumber());
                json.put("setSequenceNumberExt", message.getSequenceNumberExt());
                json.put("setMessageText", message.getMessageText());
                json.put("setAcknowledgementRequired", message.isAcknowledgementRequired());
                json.put("setDate", message.getDate().getTime());

                array.put(json);
                tmsQueue.remove();
            } catch (JSONException e) {
                tmsQueue.remove();
                // On a JSON error the failing message is dropped and false is returned without
                // writing the array; messages converted so far have already left the queue.
                return false;
            }
        }
        if (array.length() > 0) {
            Log.d("ConstructMessage", "Save json messages array length  = " + String.valueOf(array.length()));
            Preferences.getSharedPreferences(context).edit().putString("QueuedTMSMessages", array.toString()).apply();
            return true;
        }
        else
            return false;
    }

    /**
     * Restores messages saved by SaveQueuedMessages, queues each one for sending and keeps them in
     * list.
     */
    public void ResolveSavedMessages(Context context) {
        try {
            List<TMSSimpleTextMessage> messages = new ArrayList<>();
            String jsonString = Preferences.getSharedPreferences(context).getString("QueuedTMSMessages", "");
            // The key is removed before parsing, so saved messages are restored at most once, even
            // if parsing fails.
            Preferences.getSharedPreferences(context).edit().remove("QueuedTMSMessages").apply();
            if (jsonString != null && !jsonString.equals("")) {
                JSONArray array = new JSONArray(jsonString);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject json = (JSONObject) array.get(i);
                    TMSSimpleTextMessage message = new TMSSimpleTextMessage();
                    message.MessageID = json.getInt("MessageID");
                    // Only host strings were saved, so both endpoints get the current local port.
                    message.setRecipientEndPoint(new InetSocketAddress(json.getString("setRecipientEndPoint"), getLocalSocketAddress().getPort()));
                    message.setRecipient(InetAddress.getByName(json.getString("setRecipient")));

                    message.setSenderEndPoint(new InetSocketAddress(json.getString("setSenderEndPoint"), getLocalSocketAddress().getPort()));
                    message.setSender(InetAddress.getByName(json.getString("setSender")));

                    // The values were saved as signed bytes, so casting the int back restores
                    // them.
                    message.setSequenceNumber((byte) json.getInt("setSequenceNumber"));
                    message.setSequenceNumberExt((byte) json.getInt("setSequenceNumberExt"));
                    message.setMessageText(json.getString("setMessageText"));
                    message.setAcknowledgementRequired(json.getBoolean("setAcknowledgementRequired"));
                    message.setDate(new Date(json.getLong("setDate")));

                    // Each message is queued as soon as it is rebuilt, so after a later parse
                    // error the earlier ones stay queued while list becomes null.
                    AddToQueue(message);
                    messages.add(message);
                }
                Log.d("ConstructMessage", "Got json messages length = " + String.valueOf(messages.size()));
                list = messages;
            }
        } catch (JSONException | UnknownHostException e) {
            Log.d("ConstructMessage", "Error in resolving json " + e.getMessage());
            list = null;
        }
    }

    /**
     * Queues the last restored batch again; does nothing after a failed restore.
     */
    public void TestSend() {
        Log.d("ConstructMessage", "Test send");
        if (list != null)
            for (TMSSimpleTextMessage message : list) {
                Log.d("ConstructMessage", message.getMessageText() + " " + message.getRecipientEndPoint());
                AddToQueue(message);
            }
    }
}
