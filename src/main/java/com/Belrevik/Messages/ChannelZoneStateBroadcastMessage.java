/*
 * Parses a channel/zone status broadcast frame. After the base constructor processes the bytes,
 * the opcode is set to the broadcast code. Zone and channel are then read as big-endian 16-bit
 * values at bytes 16–17 and 18–19. Unlike the select reply, no result code is checked.
 */
package com.Belrevik.Messages;

import com.motorola.ConverterBinaryBE;

/**
 * Channel-Zone Status Broadcast: B40Dh
 * zone and channel data of the last valid channel selection
 */

public class ChannelZoneStateBroadcastMessage extends XcmpMessage {

    private short m_zoneNumber;
    private short m_channelNumber;

    public short getZoneNumber() {
        return m_zoneNumber;
    }
    public short getChannelNumber() {
        return m_channelNumber;
    }

    public String dump() {
        StringBuilder sb = new StringBuilder();
        sb.append("ZoneNumber: " + m_zoneNumber + "\n");
        sb.append("ChannelNumber: " + m_channelNumber + "\n");
        return sb.toString();
    }

    public ChannelZoneStateBroadcastMessage(byte[] rawBytes) {
        super (rawBytes);
        // Assigned after the base constructor, so this broadcast code is the opcode value kept.
        setXcmpOpcode(com.Belrevik.Enum.XcmpOpcode.CHZNSELSTAT.code);
        m_zoneNumber = ConverterBinaryBE.ReadInt16(rawBytes, 16);
        m_channelNumber = ConverterBinaryBE.ReadInt16(rawBytes, 18);
    }
}
