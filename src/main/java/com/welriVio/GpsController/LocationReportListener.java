/*
 * Handles datagrams from the radio report port by logging their bytes as lowercase hex; nothing is
 * parsed or stored.
 */
package com.welriVio.GpsController;

import android.util.Log;

import com.welriVio.Interfaces.ReceivedMessagesListener;

import java.io.IOException;
import java.net.InetAddress;

public class LocationReportListener implements ReceivedMessagesListener
{
    @Override
    public void OnMessageReceived(byte[] message, InetAddress fromAddress) throws IOException
    {

        Log.d("TestLocation", "Received Report " + LocationConverter.bytesToHex(message));

    }
}
