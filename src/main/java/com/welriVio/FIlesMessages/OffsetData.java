/*
 * Pairs a block of bytes with the integer offset it belongs to.
 */
package com.welriVio.FIlesMessages;

public class OffsetData {

    public int offset;
    public byte[] data;

    public OffsetData(int offset, byte[] data)
    {
        this.offset = offset;
        this.data = data;
    }
}
