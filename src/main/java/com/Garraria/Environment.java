package com.Garraria;

public class Environment
{
	private static long _firstCallTimeSeconds;

    /**
     * Returns the whole seconds elapsed since the first call, which returns 0. Synchronized so
     * that the baseline is set only once.
     */
    public synchronized static int TickCount ()
    {
        long nowSeconds = System.currentTimeMillis () / 1000;
        if (_firstCallTimeSeconds == 0)
            _firstCallTimeSeconds = nowSeconds;
        return (int)(nowSeconds - _firstCallTimeSeconds);
    }
}
