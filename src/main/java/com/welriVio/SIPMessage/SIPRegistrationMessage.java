/*
 * Registration message that reads its fields from a tag-length-value stream and renders itself
 * back to bytes. The parsing constructor takes the message type byte, then reads tags until the
 * stream is empty. readTagValue stores protocol version, user name, password and key structs, and
 * skips unknown tags by their length. Render writes the type and then protocol, user name and
 * password, or only an empty user-name tag when userName is unregister.
 */
package com.welriVio.SIPMessage;

import android.annotation.SuppressLint;
import android.util.Log;

import com.welriVio.FIlesMessages.ByteArrayStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;

public class SIPRegistrationMessage extends SIPMessage {
    SIPRegistrationMessage(int messageType) {
        super(messageType);
    }

    /**
     * The SIP header has already been parsed by the caller, so this continues from the type byte
     * that follows it. The stream is closed once every tag has been read.
     */
    public SIPRegistrationMessage(ByteArrayStream byteArrayStream, InetAddress socketAddress, SIPHeader _header) {
        super(byteArrayStream.read());
        m_sender = socketAddress;
        sipHeader = _header;
        while (byteArrayStream.available() != 0) {
            int fieldType = ConvertSIPData.ReadVarInt(byteArrayStream);
            readTagValue(fieldType, byteArrayStream);
        }
        try {
            byteArrayStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * These defaults stay in place when a parsed message lacks the matching tag, and they are what
     * Render writes for a new message.
     */
    public int protocol = 15;
    String userName = "";
    String userPass = "";

    ArrayList<KeyStruct> keyStructs = new ArrayList<>();

    @Override
    public void readTagValue(int tag, ByteArrayStream stream) {
        Log.d("TestSIP", "Received " + tag +" in register message "+ (tag == TagTypes.key));
        int dataSize = 0;
        switch (tag) {
            case TagTypes.ProtocolVersion:
                dataSize = ConvertSIPData.ReadVarInt(stream);
                // A one-byte length is read as a single unsigned byte, so length 1 followed by
                // byte 3 gives 3. Any other length goes through convertByteArrayToInt.
                if (dataSize == 1)
                    protocol = stream.read();
                else
                    protocol = ConvertSIPData.convertByteArrayToInt(stream, dataSize);
                Log.d("Unity", "Protocol version = " + protocol);
                break;
            case TagTypes.UserName:
                userName = ConvertSIPData.convertByteArrayToString(stream, ConvertSIPData.ReadVarInt(stream));
                break;
            case TagTypes.UserPass:
                userPass = ConvertSIPData.convertByteArrayToString(stream, ConvertSIPData.ReadVarInt(stream));
                break;
            case TagTypes.key: {
             dataSize = ConvertSIPData.ReadVarInt(stream);
                // The key bytes are copied into their own buffer, so KeyStruct parsing cannot read
                // past this tag into the next one.
                byte[] header = new byte[dataSize];
                for (int index = 0; index < dataSize; index++) {
                    header[index] = (byte) stream.read();
                }
                ByteArrayStream byteArrayStream = new ByteArrayStream(header);
                KeyStruct keyStruct = KeyStruct.GetKeyStructFromStream(byteArrayStream);
                Log.d("TestSIP", "Got register message value ID" + keyStruct.ID + " type = " + keyStruct.type + " name = " + keyStruct.name + " parameter = " + keyStruct.parameter);
                keyStructs.add(keyStruct);
                break;
            }
            default:
                // Unknown tags are assumed to carry a varint length, which lets them be skipped
                // without misaligning the tag loop.
                dataSize = ConvertSIPData.ReadVarInt(stream);
                Log.d("TestSIP", String.format("Skipping %d bytes", dataSize));
                stream.skip(dataSize);
                break;
        }
    }

    @Override
    public byte[] Render() {
        ByteArrayOutputStream resultStream = new ByteArrayOutputStream();
        try {
            ConvertSIPData.WriteVarInt(resultStream, m_messageType);
            // Unregister is encoded as the type plus a UserName tag of length zero; protocol and
            // password are left out.
            if (userName.equals("unregister")){
                ConvertSIPData.WriteVarInt(resultStream, TagTypes.UserName);
                ConvertSIPData.WriteVarInt(resultStream, 0);
                byte[] customHeader = resultStream.toByteArray();
                resultStream.close();
                return customHeader;
            }
            // keyStructs are never rendered; only these three fields are written.
            WriteFieldIntoBytes(TagTypes.ProtocolVersion, protocol, resultStream);
            WriteFieldIntoBytes(TagTypes.UserName, userName, resultStream);
            WriteFieldIntoBytes(TagTypes.UserPass, userPass, resultStream);
            byte[] customHeader = resultStream.toByteArray();
            resultStream.close();
            return customHeader;
        } catch (IOException e) {
            Log.d("Errors", "Error while rendering message " + e.getMessage());
        }
        // Returns null only when writing throws an IOException.
        return null;
    }

    @SuppressLint("DefaultLocale")
    @Override
    public String ToString() {
        return String.format("Message with %d type, username value = %s, password value = ***"
                ,m_messageType
        ,userName);
    }
}
