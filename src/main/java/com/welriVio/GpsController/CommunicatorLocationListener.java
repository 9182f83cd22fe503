/*
 * Receives GPS fixes from Android and stores each as a GeoPosition keyed by the SIP request id
 * current when it arrives. GetFirstLocation reads the lowest-keyed fix, and RemoveLocation drops
 * one by id. The status and provider callbacks only log.
 */
package com.welriVio.GpsController;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;

import com.welriVio.SIPMessage.SIPMessageController;

public class CommunicatorLocationListener implements LocationListener
{
    // Positions keyed by the SIP request id that was current when they were received
    private SparseArray<GeoPosition> positions = new SparseArray<>();
    public GpsController controller;
    private int reqID;

    @Override
    public void onLocationChanged(Location location)
    {

        Log.d("TestLocation", location.getAccuracy() + " " + location.getLongitude() + " " + location.getLatitude() + " " +
                location.getSpeed() + " " + location.getAltitude());

        // A second fix under the same request id overwrites the first, so at most one fix is kept
        // per id.
        positions.put(SIPMessageController.GetCurrentRequestID(), new GeoPosition(location));

    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle)
    {
        Log.d("TestLocation", "onStatusChanged  " + s + " " + i);


    }

    @Override
    public void onProviderEnabled(String s)
    {
        Log.d("TestLocation", "onProviderEnabled  " + s);

    }

    @Override
    public void onProviderDisabled(String s)
    {
        Log.d("TestLocation", "onProviderDisabled  " + s);

    }

    public GeoPosition GetFirstLocation()
    {
        // SparseArray keeps keys in ascending order, so index 0 is the fix with the smallest
        // request id; the result is null when the array is empty.
        if (positions.size() > 0)
            return positions.valueAt(0);

        return null;
    }

    public boolean RemoveLocation(int reqID)
    {
        try
        {
            // Deleting an absent key does nothing, so unknown ids also return true.
            positions.delete(reqID);
            return true;
        } catch (Exception ex)
        {
            Log.d("TestLocation", "Exception on removing location " + ex.getMessage());
            return false;
        }
    }
}
