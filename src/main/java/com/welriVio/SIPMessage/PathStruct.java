package com.welriVio.SIPMessage;

import com.welriVio.FIlesMessages.ByteArrayStream;

/**
 * The path field (tag 0x29) of a data session message, kept as the bytes it arrived with.
 */
public class PathStruct
{
    byte[] data;

    public PathStruct(byte[] data)
    {
        this.data = data;
    }

    public byte[] Render()
    {
        return data;
    }

    /**
     * Reads the field's length and then its bytes.
     */
    public static PathStruct GetPathStructFromStream(ByteArrayStream stream)
    {
        byte[] data = new byte[ConvertSIPData.ReadVarInt(stream)];
        stream.read(data, 0, data.length);
        return new PathStruct(data);
    }
}
