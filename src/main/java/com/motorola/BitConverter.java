/*
 * Writes the low byte first and reads two or four bytes back from any start index; reading past
 * the end of the array throws ArrayIndexOutOfBoundsException.
 */
package com.motorola;

/**
 * Converts numbers to and from bytes in little-endian order (IsLittleEndian is true). Callers that
 * need big-endian bytes reverse them, as MemorySerialization does.
 */
public class BitConverter {
    public static final boolean IsLittleEndian = true;

    public static byte[] GetBytes(short value) {
        // Example: 0x1234 gives {0x34, 0x12}.
        return new byte[]{(byte) value, (byte) (value >> 8)};
    }

    public static byte[] GetBytes(int value) {
        return new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }

    public static byte[] GetBytes(long value) {
        byte[] bytes = new byte[8];
        for (int i = 0; i < 8; i++)
            bytes[i] = (byte) (value >> (8 * i));
        return bytes;
    }

    public static short ToInt16(byte[] value, int startIndex) {
        // The high byte is left unmasked; its sign extension lands above bit 15, and the cast to
        // short drops it.
        return (short) ((value[startIndex] & 0xFF) | (value[startIndex + 1] << 8));
    }

    public static int ToInt32(byte[] value, int startIndex) {
        return (value[startIndex] & 0xFF) | ((value[startIndex + 1] & 0xFF) << 8)
                | ((value[startIndex + 2] & 0xFF) << 16) | (value[startIndex + 3] << 24);
    }

    public static long ToUInt32(byte[] value, int startIndex) {
        // Widening to long and masking turns bytes FF FF FF FF into 4294967295 instead of -1.
        return ToInt32(value, startIndex) & 0xFFFFFFFFL;
    }
}
