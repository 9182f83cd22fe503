/*
 * Parses a channel/zone select reply from a raw frame. The base class handles the bytes first. The
 * result code at byte 16 then decides whether the select function, zone and channel are read from
 * the bytes after it. dump renders the parsed values as text for logging.
 */
package com.Belrevik.Messages;

import android.util.Log;

import com.motorola.ConverterBinaryBE;

public class ChannelZoneSelectReplyMessage extends XcmpMessage{

    private byte m_selectFunction;
    private short m_zoneNumber;
    private short m_channelNumber;
    public boolean success = false;

    // Properties (RO)
    public byte getSelectFunction() {
        return m_selectFunction;
    }
    public short getZoneNumber() {
        return m_zoneNumber;
    }
    public short getChannelNumber() {
        return m_channelNumber;
    }

    public ChannelZoneSelectReplyMessage(byte[] rawBytes) {
        super (rawBytes);
        // A zero result code means success. Any other value leaves the three fields at zero and
        // success false, and is only logged.
        if(rawBytes[16] == 0){
            success = true;
            m_selectFunction = rawBytes[17];
            // Zone and channel are big-endian 16-bit values at bytes 18–19 and 20–21, right after
            // the one-byte function at 17.
            m_zoneNumber = ConverterBinaryBE.ReadInt16(rawBytes, 18);
            m_channelNumber = ConverterBinaryBE.ReadInt16(rawBytes, 20);

        }
        else {
            success = false;
            Log.d("TESTXCMP", "XCMP RESULT CODE wrong");
        }
    }

    public String dump() {
        StringBuilder sb = new StringBuilder();
        sb.append("SelectFunction: " + ChannelZoneSelectFunctions.getName(m_selectFunction) + "\n");
        sb.append("SelectFunction: " + ChannelZoneSelectFunctions.getName(m_selectFunction) + "\n");
        sb.append("ZoneNumber: " + m_zoneNumber + "\n");
        sb.append("ChannelNumber: " + m_channelNumber + "\n");
        return sb.toString();
    }
}
