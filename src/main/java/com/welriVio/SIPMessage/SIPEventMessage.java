/*
 * Event message body: a request id, an event type and any number of key entries. It is parsed tag
 * by tag from a stream, or rendered back to bytes with the same tags. Unknown tags fall to
 * SIPMessage, which skips them by their length.
 */
package com.welriVio.SIPMessage;

import android.annotation.SuppressLint;
import android.support.annotation.NonNull;
import android.util.Log;

import com.welriVio.FIlesMessages.ByteArrayStream;
import com.welriVio.FIlesMessages.ExtensionTypes;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;

public class SIPEventMessage extends SIPMessage {

    public int eventType; /*tag 0x3a*/
    public ArrayList<KeyStruct> keys = new ArrayList<>(); /*tag 0x37, each the length and the KeyStruct*/

    public SIPEventMessage(int type) {
        super(type);
        // -1 marks an event type that no field has set. Render still writes it, as the four bytes
        // FF FF FF FF, because the value is negative.
        eventType = -1;
    }

    public SIPEventMessage(ByteArrayStream messages, InetAddress m_sender, SIPHeader header) {
        // The type is fixed at 18 and the stream is read from its current position, so the type
        // varint must already be consumed.
        super(18);
        eventType = -1;
        this.m_sender = m_sender;
        this.sipHeader = header;
        // Each pass reads one tag and its field, until the stream is empty.
        while (messages.available() != 0) {
            int tag = ConvertSIPData.ReadVarInt(messages);
            readTagValue(tag, messages);
        }
    }

    @Override
    public void readTagValue(int tag, ByteArrayStream messages) {
        switch (tag) {
            case TagTypes.RequestID: {
                int length = ConvertSIPData.ReadVarInt(messages);
                requestID = ConvertSIPData.convertByteArrayToInt(messages, length);
            }
            break;
            case TagTypes.eventType: {
                int length = ConvertSIPData.ReadVarInt(messages);
                eventType = ConvertSIPData.convertByteArrayToInt(messages, length);
            }
            break;
            case TagTypes.key: {
                // The key's bytes are copied out first, so KeyStruct parses only its own bytes and
                // cannot read into the next field.
                byte[] keyBytes = new byte[ConvertSIPData.ReadVarInt(messages)];
                messages.read(keyBytes, 0, keyBytes.length);
                keys.add(KeyStruct.GetKeyStructFromStream(new ByteArrayStream(keyBytes)));
            }
            break;
            default:
                super.readTagValue(tag, messages);
        }
    }

    @Override
    public byte[] Render() {
        ByteArrayOutputStream messages = new ByteArrayOutputStream();
        try {
            ConvertSIPData.WriteVarInt(messages, m_messageType);
            WriteFieldIntoBytes(TagTypes.RequestID, requestID, messages);
            WriteFieldIntoBytes(TagTypes.eventType, eventType, messages);
            for (KeyStruct key : keys) {
                // KeyStruct.Render already starts with the length
                ConvertSIPData.WriteVarInt(messages, TagTypes.key);
                messages.write(key.Render());
            }
            return messages.toByteArray();
        } catch (IOException ex) {
            Log.d("Errors", "Error while rendering event message " + ex.getMessage());
        }
        // Null only when writing to the byte stream throws.
        return null;
    }

    @SuppressLint("DefaultLocale")
    @NonNull
    @Override
    public String toString() {
        return String.format("%s type, eventType = %d, keys = %d", ExtensionTypes.GetExtentionNameByValue(m_messageType), eventType, keys.size());
    }
}
