/*
 * Sends each WriteLine message to the Android info log under one tag.
 */
package com.motorola;

import android.util.Log;

public class Console {
	static String TAG = "UNITY Console";
	public static void WriteLine(String message)
	{
		Log.i(TAG, message);
	}
}
