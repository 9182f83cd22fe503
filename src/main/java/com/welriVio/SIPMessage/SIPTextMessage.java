/*
 * Reads and writes a text message made of tag-length-value fields: a request ID, a subject, a
 * target, a text and an optional attachment. The parsing constructor reads tags until the stream
 * is empty and hands each one to readTagValue, which skips tags it does not handle by their
 * length. Render writes the message type followed by each field, adding the attachment only when
 * one is set.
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

public class SIPTextMessage extends SIPMessage {

    public int target; // 0x04
    public String subject;  // 0x22
    public String text; // 0x23
    /**
     * Null until an Attach tag is parsed or a value is assigned; Render and toString both check
     * for null.
     */
    public  AttachStruct attach;  // 0x24

    /**
     * Builds a message of the given type with target -1, an empty subject and text, and no
     * attachment.
     */
    public SIPTextMessage(int messageType){
        super(messageType);
        this.target=-1;
        this.subject="";
        this.text="";
    }

    /**
     * Parsing fixes the type at 7 and closes the stream once every tag has been consumed.
     */
    public SIPTextMessage(ByteArrayStream messages, InetAddress m_sender, SIPHeader header) {
        super(7);
        this.target=-1;
        this.subject="";
        this.text="";
        this.m_sender = m_sender;
        this.sipHeader = header;
        while(messages.available()!=0) {
            int tag = ConvertSIPData.ReadVarInt(messages);
            readTagValue(tag, messages);
        }

        try { messages.close(); } catch (IOException e) { e.printStackTrace(); }
    }

    @Override
    public void readTagValue(int tag, ByteArrayStream messages){

        // The order of tags in the stream does not matter, and a tag seen again overwrites the
        // earlier value.
        switch (tag) {
            // requestID is inherited from SIPMessage, so this class fills it as well.
            case TagTypes.RequestID: { // 0x21
                int length=ConvertSIPData.ReadVarInt(messages);
                requestID=ConvertSIPData.convertByteArrayToInt(messages, length);
            }break;
            case TagTypes.Subject: {// 0x22
                int  length=ConvertSIPData.ReadVarInt(messages);
                subject = ConvertSIPData.convertByteArrayToString(messages, length);
            }break;
            case TagTypes.Target: { // 0x04
                int  length=ConvertSIPData.ReadVarInt(messages);
                target = ConvertSIPData.convertByteArrayToInt(messages, length);
            }
            break;
            case TagTypes.Text: {  // 0x23
                int     length=ConvertSIPData.ReadVarInt(messages);
                text = ConvertSIPData.convertByteArrayToString(messages, length);

            }
            break;
            case TagTypes.Attach: { // 0x24
                // The length is discarded and AttachStruct reads its own bytes, so that parser has
                // to consume exactly the rendered length or the following tags are misread.
                ConvertSIPData.ReadVarInt(messages); // the length
                attach = AttachStruct.GetAttachStructFromStream(messages);
            }
            break;
            default: {                                                  //other tags

                // Skipping by the declared length keeps the stream aligned on the next tag; Source
                // 0x03 with length 1, for instance, skips one byte.
                int skipSize = ConvertSIPData.ReadVarInt(messages);                       //data length
                Log.d("TestSIP", String.format("Skipping %d bytes", skipSize));
                messages.skip(skipSize); // skip data from the stream
            }
        }
    }

    /**
     * Returns null if writing throws, so the result has to be checked before use.
     */
    public byte[] Render(){

        ByteArrayOutputStream messages = new ByteArrayOutputStream();
        try {
            ConvertSIPData.WriteVarInt(messages, m_messageType);
            WriteFieldIntoBytes(TagTypes.RequestID, requestID, messages);
            WriteFieldIntoBytes(TagTypes.Subject, subject, messages);
            WriteFieldIntoBytes(TagTypes.Target, target, messages);
            WriteFieldIntoBytes(TagTypes.Text, text, messages);
            if (attach != null)
                WriteFieldIntoBytes(TagTypes.Attach, attach.Render(), messages);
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
        // The attachment is added to the text only when present, which avoids a null dereference.
        if (this.attach != null)
            return String.format("%s type, target value = %d, text value = %s, attach = %s", ExtensionTypes.GetExtentionNameByValue(this.m_messageType), this.target, this.text, this.attach.toString());
        else
            return String.format("%s type, target value = %d, text value = %s", ExtensionTypes.GetExtentionNameByValue(this.m_messageType), this.target, this.text);
    }
}
