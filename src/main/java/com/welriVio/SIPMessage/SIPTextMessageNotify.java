/*
 * Reads and writes a notification message holding a request ID, a source, a notify type and a
 * reason as tag-length-value fields. The parsing constructor loops over tags until the stream is
 * empty, and readTagValue fills the matching field or skips an unhandled tag by its length. Render
 * emits the message type and then the four fields in a fixed order.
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

public class SIPTextMessageNotify extends SIPMessage {
    /**
     * The numbers beside these fields are decimal tag values: 3, 37 (0x25) and 2 match Source,
     * NotifyType and Reason.
     */
    public int source;//   3
    public int notifyType; //37
    public String reason; //2

    public SIPTextMessageNotify(int messageType) {
        super(messageType);
        this.source=-1;
        this.notifyType=-1;
        this.reason="";

    }
    /**
     * Parsing fixes the type at 9, leaves fields missing from the stream at -1 or empty, and
     * closes the stream at the end.
     */
    public SIPTextMessageNotify(ByteArrayStream messages, InetAddress m_sender, SIPHeader header) {
        super(9);
        this.source=-1;
        this.notifyType=-1;
        this.reason="";

        this.sipHeader = header;
        this.m_sender = m_sender;

        while(messages.available()!=0) {
            int tag = ConvertSIPData.ReadVarInt(messages);
            readTagValue(tag, messages);
        }
        try { messages.close(); } catch (IOException e) { e.printStackTrace(); }
    }

    @Override
    public void readTagValue(int tag, ByteArrayStream messages){

        // Fields may arrive in any order, and a repeated tag overwrites the earlier value.
        switch (tag) {
            case TagTypes.Source: { //3

                int length=ConvertSIPData.ReadVarInt(messages);
                source=ConvertSIPData.convertByteArrayToInt(messages, length);
            }
            break;
            case TagTypes.NotifyType: { //37
                int length=ConvertSIPData.ReadVarInt(messages);
                notifyType=ConvertSIPData.convertByteArrayToInt(messages, length);
            }
            break;
            case TagTypes.Reason: { //2
                int length=ConvertSIPData.ReadVarInt(messages);
                reason=ConvertSIPData.convertByteArrayToString(messages, length);
            }
            break;
            case TagTypes.RequestID: {//33
                int length=ConvertSIPData.ReadVarInt(messages);
                requestID=ConvertSIPData.convertByteArrayToInt(messages, length);
            }
           break;
            default: {                                                  //other tags

                // The skip follows the length prefix, so Text 0x23 arriving with length 5 moves
                // the stream five bytes forward to the next tag.
                int skipSize = ConvertSIPData.ReadVarInt(messages);                       //data length
                Log.d("TestSIP", String.format("Skipping %d bytes", skipSize));
                messages.skip(skipSize); // skip data from the stream
            }
            }
    }

    /**
     * Returns null on an IOException; the write order is fixed as RequestID, Source, NotifyType,
     * Reason, although the parser accepts any order.
     */
    public byte[] Render(){

        ByteArrayOutputStream messages = new ByteArrayOutputStream();
        try {
            ConvertSIPData.WriteVarInt(messages, m_messageType);
            WriteFieldIntoBytes(TagTypes.RequestID, requestID, messages);
            WriteFieldIntoBytes(TagTypes.Source, source, messages);
            WriteFieldIntoBytes(TagTypes.NotifyType, notifyType, messages);
            WriteFieldIntoBytes(TagTypes.Reason, reason, messages);
            byte[] bytes=messages.toByteArray();
            messages.close();
            return bytes ;
        }
        catch (IOException ex)
        {
            Log.d("Errors", "Error while rendering message " + ex.getMessage());
        }
        return null;
    }

    @SuppressLint("DefaultLocale")
    @NonNull
    @Override
    public String toString()
    {
           // The %d fields are formatted without an explicit locale, which the DefaultLocale
           // suppression covers.
           return String.format("%s type, source value = %d, notifyType value = %d, reason value = %s", ExtensionTypes.GetExtentionNameByValue(this.m_messageType), this.source, this.notifyType, this.reason);
    }
}
