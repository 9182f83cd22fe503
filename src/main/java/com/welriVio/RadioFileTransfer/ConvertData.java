/*
 * Bit-level helpers. They pack an int array of 0/1 values into bytes, turn an int into a
 * fixed-width bit array, and read a 12-byte header by decoding fixed bit ranges, most significant
 * bit first. GetRTPHeader relies on GetRTPHeaderValue for every field.
 */
package com.welriVio.RadioFileTransfer;

import com.welriVio.FIlesMessages.RTPHeader;

public class ConvertData {

    public static byte[] ToByteArray(int[] bits) {
        // Bits are packed most significant first. For {1,0,1}, val ends at 5 and i at 3, and the
        // tail step shifts by 5 to give 10100000. Each byte cast keeps only the low 8 bits of val,
        // so older bits never need clearing.
        byte[] result = new byte[(bits.length + 7) / 8];
        int val = 0;
        int i = 0;
        for (; i < bits.length; ++i) {
            val = (val << 1) | bits[i];
            if (i % 8 == 7) {
                result[i / 8] = (byte) val;
            }
        }
        if (i % 8 != 0) {
            result[i / 8] = (byte) (val << (8 - (i % 8)));
        }
        return result;
    }

    public static int[] IntToBinary(int value, int size) {
        int[] bits = new int[size];
        int i = 0;

        String leadingZeros = "";
        for (int x = 0; x < size; x++) {
            leadingZeros = leadingZeros + "0";
        }

        String binary = Integer.toBinaryString(value);
        // Prepending size zeros and then dropping binary.length() characters keeps the last size
        // characters. Value 5 with size 8 gives 00000101, and value 300 (9 bits) gives 00101100,
        // losing its top bit.
        String paddedBinary = (leadingZeros + binary).substring(binary.length());

        for (; i < paddedBinary.length(); i++) {
            bits[i] = Integer.parseInt(String.valueOf(paddedBinary.charAt(i)));
        }

        return bits;
    }

    public static RTPHeader GetRTPHeader(byte[] fullMessage) {
        // The fields span bits 0 to 95, so they need 12 bytes. Shorter input returns a default
        // header instead of indexing out of range.
        if (fullMessage.length < 12) return new RTPHeader();

        RTPHeader rtpHeader = new RTPHeader();

        rtpHeader.version = GetRTPHeaderValue(fullMessage, 0, 1);
        rtpHeader.padding = GetRTPHeaderValue(fullMessage, 2, 2);
        rtpHeader.needAck = GetRTPHeaderValue(fullMessage, 3, 3);
        rtpHeader.csrcCount = GetRTPHeaderValue(fullMessage, 4, 7);
        rtpHeader.marker = GetRTPHeaderValue(fullMessage, 8, 8);
        rtpHeader.payloadType = GetRTPHeaderValue(fullMessage, 9, 15);
        rtpHeader.sequenceNum = (int) GetRTPHeaderValue(fullMessage, 16, 31);
        rtpHeader.timestamp = GetRTPHeaderValue(fullMessage, 32, 63);
        rtpHeader.ssrcId = GetRTPHeaderValue(fullMessage, 64, 95);

        return rtpHeader;
    }

    public static long GetRTPHeaderValue(byte[] message, long offset, long end) {
        long size = end - offset + 1;
        long result = 0;

        for (long index = offset; index <= end; index++) {
            long arr = index / 8;
            int bit_index = 7 - (int) (index % 8);

            long bit = (message[(int) arr] >> bit_index) & 1;
            // Each bit is weighted 2 to the number of bits after it in the range. For offset 0,
            // end 1 and a first byte 10xxxxxx, the result is 1*2 + 0*1 = 2. Sign extension of the
            // byte never reaches bit_index 0..7, so & 1 still picks the right bit.
            result += bit * (long) Math.pow(2, size - index + offset - 1);
        }

        return result;
    }
}
