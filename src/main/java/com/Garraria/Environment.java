package com.Garraria;

public class Environment
{
	private static long _firstCallTimeMillis;

    /**
     * Returns the milliseconds elapsed since the first call, which returns 0. Synchronized so
     * that the baseline is set only once.
     */
    public synchronized static int TickCount ()
    {
        long nowMillis = System.currentTimeMillis ();
        if (_firstCallTimeMillis == 0)
            _firstCallTimeMillis = nowMillis;
        return (int)(nowMillis - _firstCallTimeMillis);
    }
}
