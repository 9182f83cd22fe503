package com.welriVio.GpsController;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class LocationConverter
{


    /*
    Builds a GPRMC sentence:
    time of fix, status (A=active or V=void), latitude, N/S, longitude, E/W,
    speed, empty bearing, date of fix, empty trailing fields, then the checksum.
    */
    public static String ParseGPRMC(GeoPosition position, boolean dataIsValid)
    {
        String sentence = "";
        try
        {
            String commandText = "GPRMC,";
            // The sign is dropped, the m/s become knots, and the value is written with one
            // decimal, e.g. 3.46 knots becomes "3.5".
            double speed = Math.abs(position.Speed) * 3600 / 1852;

            // The time and date fields are UTC, as the sentence format requires, and the numbers
            // take a '.' whatever the device's language.
            SimpleDateFormat sdfTimeOnly = new SimpleDateFormat("HHmmss.SSS");
            SimpleDateFormat sdfDateOnly = new SimpleDateFormat("ddMMyy");
            sdfTimeOnly.setTimeZone(TimeZone.getTimeZone("UTC"));
            sdfDateOnly.setTimeZone(TimeZone.getTimeZone("UTC"));
            NumberFormat speedFormatter = new DecimalFormat("#0.0", DecimalFormatSymbols.getInstance(Locale.US));

            String timeAsText = sdfTimeOnly.format(position.Timestamp);
            sentence = commandText;
            //add time of pos
            sentence += timeAsText + ",";
            //time validation mark
            sentence += (dataIsValid) ? "A," : "V,";
            //latitude
            timeAsText = ParseToDMs(position.Latitude, false);
            sentence += timeAsText + ",";
            //N / S marker
            sentence += (position.Latitude > 0) ? "N" : "S";
            sentence += ",";
            //longtitude
            timeAsText = ParseToDMs(position.Longitude, true);
            sentence += timeAsText + ",";
            //E / W marker
            sentence += (position.Longitude > 0) ? "E" : "W";
            sentence += ",";
            //speed

            sentence += speedFormatter.format(speed) + ",";

            //bearing
            sentence += ",";

            //add device date
            timeAsText = sdfDateOnly.format(position.Timestamp);
            sentence += timeAsText;
            //add magnetic variatio
            sentence += ",,,";
            // The checksum covers everything after "$" and follows a "*".
            String chksum = GetChecksum(sentence);
            sentence += "*" + chksum;
            sentence = "$" + sentence;
        } catch (Exception ex)
        {
            // Any exception, such as a null Timestamp, yields an empty string instead of a partial
            // sentence.
            return "";
        }
        return sentence;
    }


    /*
    Builds a GPGLL sentence:
    latitude, N/S, longitude, E/W, time of fix, status A, then the checksum.
    */

    public static String ParseGPGLL(GeoPosition position)
    {
        String sentence = "";
        try
        {
            String commandText = "GPGLL,";

            SimpleDateFormat sdfTimeOnly = new SimpleDateFormat("HHmmss.SSS");
            sdfTimeOnly.setTimeZone(TimeZone.getTimeZone("UTC"));

            String timeAsText = sdfTimeOnly.format(position.Timestamp);
            sentence = commandText;

            sentence += ParseToDMs(position.Latitude, false);
            sentence += ",";
            //N / S marker
            sentence += (position.Latitude > 0) ? "N" : "S";
            sentence += ",";
            sentence += ParseToDMs(position.Longitude, true);
            sentence += ",";
            //E / W marker
            sentence += (position.Longitude > 0) ? "E" : "W";
            sentence += ",";
            //add time of pos
            sentence += timeAsText + ",";
            sentence += "A";

            String chksum = GetChecksum(sentence);
            sentence += "*" + chksum;
            sentence = "$" + sentence;
        } catch (Exception ex)
        {
            return "";
        }
        return sentence;
    }

    /*
    ERROR,{request id},{description} : Reports an error.
    */
    public static String ParseError(int id, String errorDesc)
    {
        String sentence = "";
        try
        {
            String commandText = "ERROR,";
            // errorDesc is appended as-is, so a comma inside it adds extra fields.
            String sentenceStr = commandText + id + ",";
            sentenceStr += errorDesc;
            sentenceStr += "*" + GetChecksum(sentenceStr);
            sentence = "$" + sentenceStr;
        } catch (Exception ex)
        {
            return "";
        }

        return sentence;
    }

    /**
     * The dot position picks the format: at index 5 the first three characters are degrees,
     * otherwise the first two. The rest are the minutes, so "4807.038" reads minutes "07.038" and
     * returns about 48.1173.
     */
    public static float ParseToDegrees(String whole)
    {
        float min = 0, degrees = 0, finalDegrees = 0;
        int posOfDot = 0;
        try
        {
            posOfDot = whole.indexOf(".");
            if (posOfDot == 5)
            {
                degrees = Float.parseFloat(whole.substring(0, 3));
                min = Float.parseFloat(whole.substring(3));
            } else
            {
                degrees = Float.parseFloat(whole.substring(0, 2));
                min = Float.parseFloat(whole.substring(2));
            }
            float sec = (min * 60);
            float hourlySeconds = ((degrees * 3600) + sec);

            finalDegrees = hourlySeconds / 3600;

        } catch (Exception ex)
        {
            // unparsable input yields 0
        }
        return finalDegrees;
    }

    /**
     * This is a non-static inner class, so it needs a LocationConverter instance to be created.
     */
    public class TypeGps
    {
        public float Latitude;
        public float Longitude;
    }

    public static String ParseToDMs(double locationasdegrees, boolean longtitude)
    {
        float secondsTotal = 0;
        int degrees;
        float seconds;

        try
        {
            // This works on the absolute value. Callers write N/S or E/W from the sign themselves.
            secondsTotal = (float) Math.abs((locationasdegrees * 3600));
            degrees = (int) secondsTotal / 3600;
            seconds = Math.abs(secondsTotal % 3600);
        } catch (Exception ex)
        {
            return "";
        }
        double minutes = seconds;

        String retVal = "";
        try
        {

            // Degrees take 3 digits for a longitude and 2 for a latitude, minutes 2 before the
            // '.', e.g. 48 degrees 7.038 minutes gives "4807.038" and 11 degrees 31 "01131.0".
            DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(Locale.US);
            DecimalFormat formatter = null;
            if (longtitude) //that means we're looking for longtitude
                formatter = new DecimalFormat("000", symbols);
            else
                formatter = new DecimalFormat("00", symbols);
            retVal = formatter.format(degrees);
            formatter = new DecimalFormat("00.0####", symbols);
            // The remaining seconds become minutes, e.g. 48.1173 gives 422.28 s, which is 7.038
            // minutes.
            minutes /= 60;
            retVal += formatter.format(minutes);
        } catch (Exception ex)
        {
            return "";
        }
        return retVal;
    }

    /**
     * The sentence checksum: the XOR of all characters as two uppercase hex digits.
     */
    public static String GetChecksum(String message)
    {
        int checksum = 0;
        for (char c : message.toCharArray())
        {
            checksum ^= c;
        }

        return String.format("%02X", checksum);
    }

    public static String bytesToHex(byte[] bytes)
    {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes)
        {
            // %02x writes a byte as two unsigned hex digits, so -1 becomes "ff".
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
