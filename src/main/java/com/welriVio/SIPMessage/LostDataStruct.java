/*
 * Describes a missing byte range of a file as an offset and a length, rendered and parsed as two
 * varints in that order. GenerateValues splits the range into OffsetStruct entries of
 * CurrentConfig.size bytes, appending them to values; calling it twice appends the entries again.
 */
package com.welriVio.SIPMessage;

import android.util.Log;

import com.welriVio.CurrentConfig;
import com.welriVio.FIlesMessages.ByteArrayStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class LostDataStruct
{
    int Offset;
    int Length;
    ArrayList<OffsetStruct> values = new ArrayList<>();

    public LostDataStruct()
    {

    }

    public LostDataStruct(int offset, int length)
    {
        Offset = offset;
        Length = length;
    }

    /**
     * Example with a size of 1000: offset 5000 and length 2500 give a remainder of 500, so the
     * entries are 5000 and 6000 of 1000 bytes each, then 7000 of 500. A length of 2000 gives just
     * the two full entries, and length 0 gives none.
     */
    public void GenerateValues()
    {
        if (Length % CurrentConfig.size != 0)
        {
            int dataSize = Length % CurrentConfig.size;
            int fullLength = Length - dataSize;
            int length = Offset;
            while (length < fullLength + Offset)
            {
                values.add(new OffsetStruct(length, CurrentConfig.size));
                length += CurrentConfig.size;
            }
            values.add(new OffsetStruct(Offset + fullLength, dataSize));
        }
        else
        {
            for (int i = Offset; i < Length + Offset; i+= CurrentConfig.size)
            {
                values.add(new OffsetStruct(i, CurrentConfig.size));
            }
        }
    }

    /**
     * Every entry is full size, starting at Offset and continuing while below max. With Offset 0,
     * max 2500 and size 1000 this gives 0, 1000 and 2000, and the last one reaches past max.
     */
    public void GenerateValues(int max)
    {
        for (int i = Offset; i < max; i+= CurrentConfig.size)
        {
            values.add(new OffsetStruct(i, CurrentConfig.size));
        }
    }

    public byte[] Render()
    {
        try
        {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            ConvertSIPData.WriteVarInt(stream, Offset);
            ConvertSIPData.WriteVarInt(stream, Length);
            byte[] messageBytes = stream.toByteArray();
            stream.close();
            return messageBytes;
        }
        catch (IOException e)
        {
            Log.d("Errors", "Error on closing stream in render lostdata struct " + e.getMessage());
            return null;
        }
    }

    /**
     * Reads offset and then length, the order Render writes them in.
     */
    public static LostDataStruct GetLostDataFromStream(ByteArrayStream stream)
    {
        int ofs = ConvertSIPData.ReadVarInt(stream);
        int len = ConvertSIPData.ReadVarInt(stream);
        Log.d("TESTTESTTEST", "Got missing offsets with values : offset = "+ofs+", length = "+len);
        return new LostDataStruct(ofs, len);
    }

    @Override
    public String toString()
    {
        return String.format("%d : %d", Offset, Length);
    }
}
