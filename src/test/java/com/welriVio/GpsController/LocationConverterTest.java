package com.welriVio.GpsController;

import static org.junit.Assert.assertEquals;

import android.location.Location;

import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocationConverterTest {

    /** A fix on a phone set to German in Berlin, written as the sentence standard asks and read back. */
    @Test
    public void sentenceIsUtcPaddedAndChecksummed() {
        TimeZone zone = TimeZone.getDefault();
        Locale locale = Locale.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        Locale.setDefault(Locale.GERMANY);
        try {
            Location fix = new Location("gps");
            fix.setLatitude(48.125); // 48 degrees 7.5 minutes
            fix.setLongitude(11.5);
            fix.setSpeed(10); // m/s, 19.4 knots
            fix.setTime(1711236919000L); // 2024-03-23 23:35:19 UTC, past midnight in Berlin
            assertEquals("$GPRMC,233519.000,A,4807.5,N,01130.0,E,19.4,,230324,,,*3B", LocationConverter.ParseGPRMC(new GeoPosition(fix), true));
            assertEquals(48.125f, LocationConverter.ParseToDegrees("4807.5"), 1e-4f);
            assertEquals(11.5f, LocationConverter.ParseToDegrees("01130.0"), 1e-4f);
        } finally {
            TimeZone.setDefault(zone);
            Locale.setDefault(locale);
        }
    }
}
