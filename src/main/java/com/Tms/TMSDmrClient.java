/*
 * Receive-only UDP client that parses every incoming datagram as a TMSDmrTextMessage and stamps it
 * with the sender and local endpoints and the arrival time. It passes the message to the
 * registered handler and then acknowledges it if its header asks for that.
 */
package com.Tms;

import android.util.Log;

import com.Tms.Messages.TMSDmrTextMessage;
import com.Garraria.Utils;
import com.motorola.Messages.MessageParseException;

import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Date;

public class TMSDmrClient extends Client {
    OnTMSSimpleMessageRecieveEvent onMessageRecieveEvent = null;

    public TMSDmrClient(int msgtype,int port) {
        super(port);
        // msgtype is narrowed to a byte and passed as the network id.
        CAINetwork.setNetworkID((byte)msgtype);
        onDataRecieved = new OnDataRecieved() {
            @Override
            public void Recieve(DatagramPacket receivePacket) {
                 OnGetDataPacket(receivePacket);
            }
        };
    }

    public void SetOnMessageRecieveEvent(OnTMSSimpleMessageRecieveEvent e){
         onMessageRecieveEvent = e;
    }

    /**
     * No type dispatch is done here: every datagram is parsed as a DMR text message.
     */
    void OnGetDataPacket(DatagramPacket receivePacket) {
        final InetSocketAddress senderSocketAddress = (InetSocketAddress) receivePacket.getSocketAddress();
        TMSDmrTextMessage tmsMessage;
        try {
            // Only the received length of the packet buffer is parsed.
            tmsMessage = new TMSDmrTextMessage(Arrays.copyOfRange(receivePacket.getData(), 0, receivePacket.getLength()),
                    senderSocketAddress.getAddress(), getLocalSocketAddress().getAddress());

            tmsMessage.setSender(senderSocketAddress.getAddress());
            tmsMessage.setRecipient(getLocalSocketAddress().getAddress());
            tmsMessage.setSenderEndPoint(senderSocketAddress);
            tmsMessage.setRecipientEndPoint(getLocalSocketAddress());

            Log.i("OnGetDataPacket","OnGetDataPacket senderSocketAddress.getAddress() "+Utils.ConvertBytesToString(senderSocketAddress.getAddress().getAddress())+";receivePacket.getAddress() "+Utils.ConvertBytesToString(receivePacket.getAddress().getAddress()));

            // The date is the local receive time, not a value taken from the message.
            tmsMessage.setDate(new Date(System.currentTimeMillis()));

            tmsMessage.MessageID = (int)tmsMessage.getRequestId();


            // The handler runs before the acknowledgement is sent.
            if(onMessageRecieveEvent != null) {
                onMessageRecieveEvent.Recieve(tmsMessage);
            }
            if (tmsMessage.getFirstHeader().isAcknowledgementRequired()) {
                SendAckMessage(tmsMessage);
            }
        }
        catch(MessageParseException ex)
        {
            // Unparsable datagrams are dropped after the stack trace is printed, and no
            // acknowledgement is sent.
            ex.printStackTrace();
        }
    }
}
