/*
 * Mutable int holder that starts at 0 and is read and set through GetValue and SetValue.
 */
package com.welriVio.FIlesMessages;

public class VarInt {
    private int value = 0;

    public void SetValue(int value)
    {
        this.value = value;
    }

    public int GetValue()
    {
        return value;
    }
}
