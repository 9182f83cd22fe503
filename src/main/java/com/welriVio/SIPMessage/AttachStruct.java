/*
 * Holds an attachment's id and name and converts them to and from bytes, each as a varint length
 * followed by UTF-8 bytes. Render and GetAttachStructFromStream use the same field order, id first
 * and then name, so one reads what the other writes.
 */
package com.welriVio.SIPMessage;

import android.util.Log;

import com.welriVio.FIlesMessages.ByteArrayStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class AttachStruct
{
    String id;
    String name;

    public AttachStruct(String id, String name)
    {
        this.id = id;
        this.name = name;
    }

    /**
     * Layout example: id "ab" and name "c" render as 2, the two id bytes, 1, and the one name
     * byte. Returns null if writing fails.
     */
    public byte[] Render()
    {
        try
        {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();

            byte[] idbytes = id.getBytes(StandardCharsets.UTF_8);
            ConvertSIPData.WriteVarInt(stream, idbytes.length);
            stream.write(idbytes);

            byte[] namebytes = name.getBytes(StandardCharsets.UTF_8);
            ConvertSIPData.WriteVarInt(stream, namebytes.length);

            stream.write(namebytes);

            byte[] messageBytes = stream.toByteArray();

            stream.close();
            Log.d("TestAttachMessage", "Rendered attach message = " + Arrays.toString(messageBytes));
            return messageBytes;
        }
        catch (IOException e)
        {
            Log.d("Errors", "Error on rendering AttachStruct " + e.getMessage());
            return null;
        }
    }

    public static AttachStruct GetAttachStructFromStream(ByteArrayStream stream)
    {
        // Each string's byte count is read first and then exactly that many bytes are decoded, in
        // the same order Render wrote them.
        String id = ConvertSIPData.convertByteArrayToString(stream, ConvertSIPData.ReadVarInt(stream));
        String name = ConvertSIPData.convertByteArrayToString(stream, ConvertSIPData.ReadVarInt(stream));
        return new AttachStruct(id, name);
    }

    @Override
    public String toString()
    {
        return id + ":" + name;
    }
}
