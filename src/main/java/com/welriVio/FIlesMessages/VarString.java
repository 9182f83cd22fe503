/*
 * Mutable string holder that also stores the UTF-8 byte length of each value set; for example, "é"
 * gives a length of 2.
 */
package com.welriVio.FIlesMessages;

import java.nio.charset.StandardCharsets;

public class VarString {
    private String value = "";
    private int length = 0;

    /**
     * A null value is assigned first, then getBytes throws NullPointerException, leaving the
     * length from the previous value.
     */
    public void SetValue(String value)
    {
        this.value = value;
        length = value.getBytes(StandardCharsets.UTF_8).length;
    }

    public String GetValue()
    {
        return value;
    }

    public int GetLength()
    {
        return length;
    }
}
