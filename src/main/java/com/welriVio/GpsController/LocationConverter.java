package com.welriVio.GpsController;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;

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
            // The sign is dropped and the value is written with one decimal, e.g. 3.46 becomes
            // "3.5".
            double speed = Math.abs(position.Speed);

            // SimpleDateFormat uses the device's default time zone, so the time and date fields
            // are local time, not UTC.
            SimpleDateFormat sdfTimeOnly = new SimpleDateFormat("HHmmss.SSS");
            SimpleDateFormat sdfDateOnly = new SimpleDateFormat("ddMMyy");
            NumberFormat speedFormatter = new DecimalFormat("#0.0");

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
            // The checksum is the lowercase hex MD5 of everything after "$": 32 characters
            // appended directly, with no "*" before them.
            String chksum = GetChecksum(sentence);
            sentence += chksum;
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
            sentence += chksum;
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
            sentenceStr += GetChecksum(sentenceStr);
            sentence = "$" + sentenceStr;
        } catch (Exception ex)
        {
            return "";
        }

        return sentence;
    }

    /**
     * The dot position picks the format: at index 5 the first three characters are degrees,
     * otherwise the first two. The last 3 or 2 characters are cut from the minutes, so "4807.038"
     * reads minutes "07.0" and returns about 48.1167.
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
                min = Float.parseFloat(whole.substring(3, (whole.length() - 3)));
            } else
            {
                degrees = Float.parseFloat(whole.substring(0, 2));
                min = Float.parseFloat(whole.substring(2, (whole.length() - 2)));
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

            DecimalFormat formatter = null;
            if (longtitude) //that means we're looking for longtitude
                formatter = new DecimalFormat("#.###");
            else
                formatter = new DecimalFormat("#.##");
            retVal = formatter.format(degrees);
            formatter = new DecimalFormat("##.#####");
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
     * This returns the MD5 of the UTF-8 bytes as 32 lowercase hex characters, or an empty string
     * if the digest cannot be created.
     */
    public static String GetChecksum(String message)
    {
        String hex = "";
        try
        {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest(
                    message.getBytes(StandardCharsets.UTF_8));
            hex = bytesToHex(hash);
        } catch (Exception ex)
        {
            // no checksum on failure
        }

        return hex;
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
