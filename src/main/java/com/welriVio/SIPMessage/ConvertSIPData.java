/*
 * Static helpers for the message wire format. They cover variable-length integers written with the
 * most significant 7-bit group first, big-endian integers and fixed-length UTF-8 strings read from
 * a stream, and the fixed 12-byte RTP header split into fields. The struct classes call
 * WriteVarInt and ReadVarInt in matching order to render and parse their fields.
 */
package com.welriVio.SIPMessage;

import com.welriVio.FIlesMessages.ByteArrayStream;
import com.welriVio.RadioFileTransfer.ConvertData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

public class ConvertSIPData
{
    /**
     * The first loop counts the 7-bit groups and the second writes them high group first, setting
     * 0x80 on every byte but the last. Example: 300 needs two groups, written as 0x82 and then
     * 0x2C (44).
     */
    public static void WriteVarInt(ByteArrayOutputStream outputStream, int value)
    {
        // Zero has no groups for the counting loop to find, so it is written as a single zero
        // byte.
        if (value == 0)
        {
            outputStream.write(value);
            return;
        }

        int temp = value;
        int bytesWrited = 0;

        while (temp != 0)
        {
            temp = (temp >> 7);
            bytesWrited++;
        }
        bytesWrited--;

        for (int i = bytesWrited; i >= 0; i--)
        {
            byte b = (byte) ((value >> (i * 7)) & 0x7F);
            if (i > 0) b = (byte) (b | 0x80);
            outputStream.write(b);
        }
    }

    /**
     * Adds the low 7 bits of each byte and shifts left by 7 while the high bit is set, then adds
     * the final byte whole. Example: 0x82 gives 2, shifted to 256, and then 0x2C adds 44 for 300.
     */
    public static int ReadVarInt(ByteArrayInputStream inputStream)
    {
        int skeepingByte = 0x80;
        int numByte = 7;
        int value = 0;
        int currentValue = inputStream.read();
        while ((currentValue >>> (numByte)) != 0)
        {
            // End of stream reads as -1, whose unsigned shift is nonzero, so it enters the loop
            // and the value gathered so far is returned; a stream that is already empty gives 0.
            if (currentValue == -1)
                return value;
            value += (currentValue & ~skeepingByte);
            value <<= 7;
            currentValue = inputStream.read();
        }
        value += currentValue;
        return value;
    }

    public static byte[] NumberToByteArray(int value)
    {
        // BigInteger gives the shortest big-endian two's-complement form, so 255 becomes two
        // bytes, 0x00 and 0xFF, and 0 becomes one zero byte.
        return BigInteger.valueOf(value).toByteArray();
    }

    public static SIPRTPHeader GetSIPRTPHeader(byte[] buffer)
    {
        // Shorter than the 12-byte fixed RTP header: an empty header object is returned instead of
        // reading past the end.
        if (buffer.length < 12) return new SIPRTPHeader();
        SIPRTPHeader header = new SIPRTPHeader();
        // The bit ranges follow the standard RTP fixed header: version bits 0-1, padding 2,
        // extension 3, CSRC count 4-7, marker 8, payload type 9-15, sequence 16-31, timestamp
        // 32-63 and SSRC 64-95.
        header.version = ConvertData.GetRTPHeaderValue(buffer, 0, 1);
        header.padding = ConvertData.GetRTPHeaderValue(buffer, 2, 2);
        header.hasHeaderExtension = ConvertData.GetRTPHeaderValue(buffer, 3, 3);
        header.csrcCount = ConvertData.GetRTPHeaderValue(buffer, 4, 7);
        header.marker = ConvertData.GetRTPHeaderValue(buffer, 8, 8);
        header.payloadType = ConvertData.GetRTPHeaderValue(buffer, 9, 15);
        header.sequenceNum = (int)ConvertData.GetRTPHeaderValue(buffer, 16, 31);
        header.timestamp = ConvertData.GetRTPHeaderValue(buffer, 32, 63);
        header.ssrcId = ConvertData.GetRTPHeaderValue(buffer, 64, 95);
        return header;
    }

    /**
     * Maps a tag code to the Java type of its value, String or int; unknown tags give null.
     */
    public static Class GetReturnTypeOnTag(int tag)
    {
        switch (tag)
        {
            case TagTypes.Reason:
                return String.class;
            case TagTypes.Source:
            case TagTypes.Target:
            case TagTypes.NotifyType:
                return Integer.TYPE;
            case TagTypes.Subject:
            case TagTypes.Text:
                return String.class;
            default:
                return null;
        }
    }

    public static int convertByteArrayToInt(byte[] bytes)
    {
        int result = 0;
        for (int i = 0; i < bytes.length; i++)
        {
            // Big-endian; masking with 0xFF stops negative bytes from sign-extending. Example:
            // 0x01, 0x02 gives 258. With more than four bytes, only the last four remain in the
            // result.
            result = (result << 8) | (bytes[i] & 0xFF);
        }
        return result;
    }

    public static int convertByteArrayToInt(ByteArrayStream stream, int length)
    {
        int result = 0;
        for (int i = 0; i < length; i++)
        {
            result = (result << 8) | stream.read();
        }
        return result;
    }

    /**
     * Reads exactly length bytes one at a time, then decodes them together as UTF-8.
     */
    public static String convertByteArrayToString(ByteArrayStream stream, int length)
    {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++)
        {
            bytes[i] = (byte) stream.read();
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
