/*
 * Formats the current time as text and reports the device's 24-hour clock setting for Unity code.
 * GetSystemTimeInMAIN calls GetLocalTime and hands the string to the Unity object
 * "BluetoothManager" through its AN_GETTIME_RESULT method. The other methods return their string
 * or flag to the caller.
 */
package com.company.product;

import android.text.format.DateFormat;
import android.util.Log;

import com.motorola.Console;
import com.unity3d.player.UnityPlayer;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class SystemTime {
    /**
     * Returns nothing; the formatted local time reaches Unity only through the message sent at the
     * end.
     */
    public static void GetSystemTimeInMAIN() {
        String result = "";

        Console.WriteLine("GetSystemTimeInMAIN 1");
        result = GetLocalTime();
        Console.WriteLine("GetSystemTimeInMAIN 2");

        UnityPlayer.UnitySendMessage("BluetoothManager", "AN_GETTIME_RESULT", result);
    }

    /**
     * Formats the current moment with the given SimpleDateFormat pattern in the default time zone;
     * for example, "HH:mm" gives local hours and minutes.
     */
    public static String GetSystemTime(String format)
    {
        Date currentDate = Calendar.getInstance().getTime();

        SimpleDateFormat dateFormat = new SimpleDateFormat(format);
        return dateFormat.format(currentDate);
    }

    /**
     * Works like GetSystemTime, but the formatter's zone is set to UTC. The printed text follows
     * the formatter's zone, not the Calendar's, so "HH:mm" gives UTC hours whatever the device
     * zone.
     */
    public static String GetUTCSystemTime(String format)
    {
        TimeZone utc = TimeZone.getTimeZone("UTC");
        Calendar calendar = Calendar.getInstance(utc);
        Date now = new Date();
        calendar.setTime(now);
        SimpleDateFormat formatter = new SimpleDateFormat(format);
        formatter.setTimeZone(utc);
        return formatter.format(calendar.getTime());
    }

    /**
     * Formats with SimpleDateFormat's default pattern for the default locale, and logs that
     * pattern beside the result under the UnityTIME tag before returning the same formatting.
     */
    public static String GetLocalTime()
    {
        Calendar calendar1 = Calendar.getInstance(Locale.getDefault());

        calendar1.setTime(new Date());

        SimpleDateFormat.getTimeInstance().getTimeZone();

        SimpleDateFormat formatter = new SimpleDateFormat();

        Log.i("UnityTIME", formatter.toLocalizedPattern() + ":" + formatter.format(calendar1.getTime()) + ";");

        return formatter.format(calendar1.getTime());
    }

    /**
     * If the activity or its context lookup throws, the exception is swallowed and the result
     * stays false.
     */
    public static boolean Is24ClockFormat()
    {
        DateFormat format = new DateFormat();
        boolean status = false;
        try{
            status = DateFormat.is24HourFormat(UnityPlayer.currentActivity.getApplicationContext());
        }
        catch (Exception ex)
        {

        }
        return status;
    }
}
