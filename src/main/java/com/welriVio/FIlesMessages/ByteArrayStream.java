/*
 * Input stream over a byte array that exposes and moves the read position kept by
 * ByteArrayInputStream.
 */
package com.welriVio.FIlesMessages;

import android.util.Log;

import java.io.ByteArrayInputStream;

public class ByteArrayStream extends ByteArrayInputStream {
    public ByteArrayStream(byte[] buffer) {
        super(buffer);
    }

    public ByteArrayStream(byte[] buffer, int offset, int length) {
        super(buffer, offset, length);
    }


    public int GetPos()
    {
        return pos;
    }

    /**
     * The position is not checked against the buffer. A position at or past the end makes the next
     * read return -1.
     */
    public boolean SetPos(int position)
    {
        boolean success = true;
        try {
            pos = position;
        }
        catch (Exception ex)
        {
            success = false;
            Log.d("Errors","Error while setting position " + ex.getMessage());

        }
        return success;
    }
}
