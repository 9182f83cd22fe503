/*
 * Decodes and encodes a session message as a sequence of tag-length-value fields, where each field
 * starts with a variable-length tag read through ConvertSIPData. The parsing constructor loops
 * until the stream is exhausted, handing each tag to readTagValue, which fills the matching field
 * or skips the value of a tag it does not handle. Render goes the other way, writing the message
 * type and then the fields through WriteFieldIntoBytes, with path only when set and one separate
 * LostData field per list entry. Fields that never appear in the stream keep the -1 or
 * empty-string defaults set by the constructors.
 */
package com.welriVio.SIPMessage;

import android.support.annotation.NonNull;
import android.util.Log;

import com.welriVio.FIlesMessages.ByteArrayStream;
import com.welriVio.FIlesMessages.ExtensionTypes;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;

public class SIPSessionMessage extends SIPMessage {

    /**
     * Stays null unless a Path tag is read or a value is assigned; Render leaves it out while
     * null.
     */
    public PathStruct path;/*tag 29*/
    public int mode;/*tag 26*/
    public int options;/*tag 27*/
    public String sessionID;/*tag 28*/
    public int fileType;   /*tag 2a*/
    public String fileID;  /*tag 2b*/
    public int fileLength;   /*tag 2c*/
    public int SSRC; /*tag 2d*/
    public String reason;
    /**
     * Unlike the scalar fields, repeated LostData tags accumulate here instead of overwriting, in
     * the order they appear in the stream.
     */
    ArrayList<LostDataStruct> lostData;/*46*/

    /**
     * Starts every scalar at -1 or the empty string and the lost-data list empty, while path stays
     * null.
     */
    public SIPSessionMessage(int type) {
        super(type);
        mode = -1;
        options = -1;
        sessionID = "";
        fileType = -1;
        fileID = "";
        fileLength = -1;
        SSRC = -1;
        reason = "";
        this.lostData = new ArrayList<>();
    }

    /**
     * Parses a received message; the type is fixed at 16 instead of being read from the stream,
     * and the stream is closed once consumed.
     */
    public SIPSessionMessage(ByteArrayStream messages, InetAddress m_sender, SIPHeader header) {
        super(16);
        this.mode = -1;
        this.options = -1;
        this.sessionID = "";
        this.fileType = -1;
        this.fileID = "";
        this.fileLength = -1;
        this.SSRC = -1;
        this.reason = "";
        this.lostData = new ArrayList<>();
        this.sipHeader = header;
        this.m_sender = m_sender;
        // Each pass must consume a whole tag and its value, otherwise the next varint would be
        // read from the middle of a value; for example, a tag followed by length 2 and two bytes
        // leaves the stream exactly at the next tag.
        while (messages.available() != 0) {
            int tag = ConvertSIPData.ReadVarInt(messages);
            this.readTagValue(tag, messages);
        }
        // A failure to close is only printed, since parsing has already finished.
        try {messages.close();} catch (IOException e) {e.printStackTrace();}
    }

    @Override
    public void readTagValue(int tag, ByteArrayStream messages) {
        // When a tag appears twice, the later value replaces the earlier one in every case except
        // LostData.
        switch (tag) {
            case TagTypes.Mode:
                int length = ConvertSIPData.ReadVarInt(messages);
                mode = ConvertSIPData.convertByteArrayToInt(messages, length);
                break;
            case TagTypes.Options:
                length = ConvertSIPData.ReadVarInt(messages);
                options = ConvertSIPData.convertByteArrayToInt(messages, length);
                break;
            case TagTypes.SessionID:
                length = ConvertSIPData.ReadVarInt(messages);
                sessionID = ConvertSIPData.convertByteArrayToString(messages, length);
                break;
            case TagTypes.Path:
                path = PathStruct.GetPathStructFromStream(messages);
                break;
            case TagTypes.Filetype:
                length = ConvertSIPData.ReadVarInt(messages);
                fileType = ConvertSIPData.convertByteArrayToInt(messages, length);
                break;
            case TagTypes.FileID:
                length = ConvertSIPData.ReadVarInt(messages);
                fileID = ConvertSIPData.convertByteArrayToString(messages, length);
                break;
            case TagTypes.Length:
                length = ConvertSIPData.ReadVarInt(messages);
                fileLength = ConvertSIPData.convertByteArrayToInt(messages, length);
                break;
            case TagTypes.SSRC:
                length = ConvertSIPData.ReadVarInt(messages);
                SSRC = ConvertSIPData.convertByteArrayToInt(messages, length);
                break;
            case TagTypes.Reason:
                length = ConvertSIPData.ReadVarInt(messages);
                reason = ConvertSIPData.convertByteArrayToString(messages, length);
                break;
            case TagTypes.LostData:
                // The length is read only to move past it; LostDataStruct then reads its own bytes
                // from the stream.
                length = ConvertSIPData.ReadVarInt(messages); // the length
                this.lostData.add(LostDataStruct.GetLostDataFromStream(messages));
                break;
            default:
                int skipSize;
                // Unhandled tags are skipped by their declared length so the parse can go on; a
                // tag 0x05 with length 3, for instance, skips exactly three bytes.
                skipSize = ConvertSIPData.ReadVarInt(messages);                       //data length
                Log.d("TestSIP", String.format("Skipping %d bytes", skipSize));
                messages.skip(skipSize); // skip data from the stream
        }
    }

    @Override
    public byte[] Render() {

        try {

            ByteArrayOutputStream messages = new ByteArrayOutputStream();
            // The message type goes first, ahead of every tagged field.
            ConvertSIPData.WriteVarInt(messages, m_messageType);
            WriteFieldIntoBytes(TagTypes.Mode, mode, messages);
            WriteFieldIntoBytes(TagTypes.Options, options, messages);
            WriteFieldIntoBytes(TagTypes.SessionID, sessionID, messages);
            WriteFieldIntoBytes(TagTypes.Filetype, fileType, messages);
            WriteFieldIntoBytes(TagTypes.FileID, fileID, messages);
            WriteFieldIntoBytes(TagTypes.Length, fileLength, messages);
            WriteFieldIntoBytes(TagTypes.SSRC, SSRC, messages);
            WriteFieldIntoBytes(TagTypes.Reason, reason, messages);
            if (path != null)
            {
                WriteFieldIntoBytes(TagTypes.Path, path.Render(), messages);

            }
            if (lostData.size() > 0) {
                // Each entry is written as its own LostData tag, its rendered length and its
                // bytes, matching the parser, which adds one list entry per LostData tag.
                for (LostDataStruct lostDataStruct :
                        lostData) {
                    byte[] curArr = lostDataStruct.Render();
                    ConvertSIPData.WriteVarInt(messages, TagTypes.LostData);
                    ConvertSIPData.WriteVarInt(messages, curArr.length);
                    messages.write(curArr);
                }
            }

            byte[] msgBytes = messages.toByteArray();
            messages.close();
            return msgBytes;
        }
        catch (IOException ex){
            Log.d("Errors", "Error on rendering SIPSessionMessage " + ex.getMessage());
        }
        return null;
    }

    /**
     * Copies the arrays into one in list order; an empty list gives an empty array, and {1,2}
     * followed by {3} gives {1,2,3}.
     */
    public byte[] concatenateByteArrays(ArrayList<byte[]> byteArrays){
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        for (byte[] byteArray:byteArrays) {
            outputStream.write(byteArray, 0, byteArray.length);
        }
        return outputStream.toByteArray();
    }

    @NonNull
    @Override
    public String toString()
    {
        // The mode is shown as a name from ModeTypes instead of its number.
        return String.format("%s type, mode = %s, sessionID = %s", ExtensionTypes.GetExtentionNameByValue(this.m_messageType), ModeTypes.GetModeTypeString(this.mode), this.sessionID);
    }
}
