package com.welriVio.SIPMessage;

import android.util.Log;

import com.welriVio.FIlesMessages.ByteArrayStream;
import com.welriVio.FIlesMessages.ExtensionTypes;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Message body that follows a SIPHeader with EXT set: the message type as a varint, then fields,
 * each a varint tag, a varint length and that many value bytes. Ints are big-endian in the fewest
 * bytes (negative values in 4), strings are UTF-8. An empty body has no type (-1).
 */
public class SIPMessage {
    public int m_messageType;
    public InetAddress m_sender;
    public SIPHeader sipHeader = new SIPHeader();
    public int requestID = -1; /*tag 0x21*/

    public SIPMessage(int type) {
        m_messageType = type;
    }

    /**
     * Reads only the message type and leaves the stream at the first field, where the subclass
     * for that type goes on reading.
     */
    public SIPMessage(ByteArrayStream messages, InetAddress m_sender, SIPHeader header) {
        this.m_sender = m_sender;
        this.sipHeader = header;
        m_messageType = messages.available() > 0 ? ConvertSIPData.ReadVarInt(messages) : -1;
    }

    /**
     * Reads the field with this tag; the base type knows none and skips it.
     */
    public void readTagValue(int tag, ByteArrayStream messages) {
        int skipSize = ConvertSIPData.ReadVarInt(messages);
        Log.d("TestSIP", String.format("Skipping %d bytes", skipSize));
        messages.skip(skipSize);
    }

    public byte[] Render() {
        ByteArrayOutputStream messages = new ByteArrayOutputStream();
        if (m_messageType >= 0)
            ConvertSIPData.WriteVarInt(messages, m_messageType);
        return messages.toByteArray();
    }

    public void WriteFieldIntoBytes(int tag, int value, ByteArrayOutputStream stream) throws IOException {
        WriteFieldIntoBytes(tag, value < 0 ? ByteBuffer.allocate(4).putInt(value).array() : ConvertSIPData.NumberToByteArray(value), stream);
    }

    public void WriteFieldIntoBytes(int tag, String value, ByteArrayOutputStream stream) throws IOException {
        WriteFieldIntoBytes(tag, value.getBytes(StandardCharsets.UTF_8), stream);
    }

    public void WriteFieldIntoBytes(int tag, byte[] value, ByteArrayOutputStream stream) throws IOException {
        ConvertSIPData.WriteVarInt(stream, tag);
        ConvertSIPData.WriteVarInt(stream, value.length);
        stream.write(value);
    }

    public String ToString() {
        return toString();
    }

    @Override
    public String toString() {
        return String.format("%s type", ExtensionTypes.GetExtentionNameByValue(m_messageType));
    }
}
