/*
 * Bundles a datagram to send with an integer id and a flag marking whether it is the final packet.
 */
package com.welriVio.SIPMessage;

import java.net.DatagramPacket;

public class SIPSendDataTaskContainer {
    public DatagramPacket packet;
    int id;
    boolean lastPacket;

    public SIPSendDataTaskContainer(DatagramPacket _packet, int _id, boolean _lastPacket){
        packet = _packet;
        id = _id;
        lastPacket = _lastPacket;
    }
}
