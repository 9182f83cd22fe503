/*
 * Starts, changes and stops GPS updates to a shared CommunicatorLocationListener, and removes a
 * stored fix once the SIP response for its request id reports it received. Init must run first: it
 * sets the context and location manager that every other method uses, and links the listener back
 * to this controller. The send thread blocks on a private monitor until NotifyWaitor signals it.
 * It then formats the lowest-keyed fix as a GPGLL sentence.
 */
package com.welriVio.GpsController;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.welriVio.Interfaces.SIPMessageCallback;
import com.welriVio.SIPMessage.SIPHeader;

public class GpsController implements SIPMessageCallback
{
    private Context currentContext;
    private LocationManager mLocationManager;
    private CommunicatorLocationListener locationListener = new CommunicatorLocationListener();
    private final Object _waitor = new Object();

    public void Init(Context context)
    {
        currentContext = context;
        mLocationManager = (LocationManager) currentContext.getSystemService(Context.LOCATION_SERVICE);
        locationListener.controller = this;

    }

    public void RequestUserLocationWithPeriod(int minTime)
    {
        // Updates are requested only when fine or coarse location permission is granted; otherwise
        // the call returns without registering.
        if (ActivityCompat.checkSelfPermission(currentContext,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(currentContext,
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            return;

        // minTime is the minimum interval in milliseconds between updates, and a minimum distance
        // of 0 means fixes are not filtered by movement.
        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, 0, locationListener);

    }

    public void StopTrackingLocation()
    {
        mLocationManager.removeUpdates(locationListener);

    }

    public void ChangeLocationUpdatePeriod(int period)
    {
        // Updates are removed before the permission check, so a denied permission leaves tracking
        // stopped rather than running at the old period.
        mLocationManager.removeUpdates(locationListener);
        if (ActivityCompat.checkSelfPermission(currentContext,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(currentContext,
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            return;

        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, period, 0, locationListener);
    }

    private void StartLocationSendThread()
    {
        new Thread()
        {
            @Override
            public void run()
            {

                try
                {
                    // An interrupt ends the wait early and is only logged, so the thread still
                    // goes on to read and send a fix.
                    Wait();
                } catch (InterruptedException e)
                {
                    Log.d("TestLocation", "InterruptedException " + e.getMessage());
                }

                GeoPosition position = locationListener.GetFirstLocation();
                if (position != null)
                {
                    SendLocation(position);
                }
            }
        };

    }

    @Override
    public void OnResponseHandlerDone(SIPHeader header, boolean received, boolean isAck, int errorCode)
    {
        // Only a received response frees the fix; otherwise it stays stored and GetFirstLocation
        // can return it again.
        if (received)
            locationListener.RemoveLocation(header.reqID.GetValue());
    }

    private void SendLocation(GeoPosition position)
    {
        LocationConverter.ParseGPGLL(position);

    }

    public void NotifyWaitor()
    {
        Log.d("FileTransferQueue", "Waitor notified");
        // notify wakes a single thread waiting in Wait, and a notify sent while no thread waits is
        // not remembered.
        synchronized (_waitor)
        {
            _waitor.notify();
        }
    }

    private void Wait() throws InterruptedException
    {
        // wait releases the monitor and blocks until NotifyWaitor or an interrupt wakes it.
        synchronized (_waitor)
        {
            _waitor.wait();
        }
    }

    private void Wait(long time) throws InterruptedException
    {
        synchronized (_waitor)
        {
            _waitor.wait(time);
        }
    }
}
