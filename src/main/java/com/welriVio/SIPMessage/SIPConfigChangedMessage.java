package com.welriVio.SIPMessage;

import com.welriVio.FIlesMessages.ByteArrayStream;

import java.net.InetAddress;
import java.util.ArrayList;

/**
 * Type 3 from the server: the changed keys (tag 0x37). A user-name tag (0x34) with an empty name
 * asks the app to check whether it is still connected.
 */
public class SIPConfigChangedMessage extends SIPMessage {

    public boolean hasUserNameTag = false;
    public String userName = ""; /*tag 0x34*/
    public ArrayList<KeyStruct> keys = new ArrayList<>(); /*tag 0x37*/

    public SIPConfigChangedMessage(ByteArrayStream messages, InetAddress m_sender, SIPHeader header) {
        super(3);
        this.m_sender = m_sender;
        this.sipHeader = header;
        while (messages.available() != 0) {
            int tag = ConvertSIPData.ReadVarInt(messages);
            readTagValue(tag, messages);
        }
    }

    @Override
    public void readTagValue(int tag, ByteArrayStream messages) {
        switch (tag) {
            case TagTypes.UserName:
                hasUserNameTag = true;
                userName = ConvertSIPData.convertByteArrayToString(messages, ConvertSIPData.ReadVarInt(messages));
                break;
            case TagTypes.key: {
                byte[] keyBytes = new byte[ConvertSIPData.ReadVarInt(messages)];
                messages.read(keyBytes, 0, keyBytes.length);
                keys.add(KeyStruct.GetKeyStructFromStream(new ByteArrayStream(keyBytes)));
            }
            break;
            default:
                super.readTagValue(tag, messages);
        }
    }
}
