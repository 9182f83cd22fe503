/*
 * Copies a Location's coordinates, speed, altitude, accuracy and fix time into public fields that
 * LocationConverter formats.
 */
package com.welriVio.GpsController;

import android.location.Location;

import java.util.Date;

public class GeoPosition
{
    /**
     * The -1 defaults never survive, since the only constructor overwrites both.
     */
    public double Latitude = -1, Longitude = -1;
    public double Speed;
    public Date Timestamp;
    public double Altitude;
    public double Accuracy;

    public GeoPosition(Location location)
    {
        Latitude = location.getLatitude();
        Longitude = location.getLongitude();
        Speed = location.getSpeed();
        Timestamp = new Date(location.getTime());
        Altitude = location.getAltitude();
        Accuracy = location.getAccuracy();
    }
}
