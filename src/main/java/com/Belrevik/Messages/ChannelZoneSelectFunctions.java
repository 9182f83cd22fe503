/*
 * Byte codes for the select function of channel/zone select messages, plus a lookup that turns a
 * code into a readable name for dumps and logs.
 */
package com.Belrevik.Messages;

public class ChannelZoneSelectFunctions {
    public static final byte IncrementZone = 1;
    public static final byte DecrementZone = 2;
    public static final byte IncrementChannel = 3;
    public static final byte DecrementChannel = 4;
    public static final byte SetChannelZone = 5;
    public static final byte SetChannel = 6;
    public static final byte SetZone = 7;
    /**
     * Java bytes are signed, so these three query codes are written as -128 to -126; as unsigned
     * bytes on the wire they are 0x80 to 0x82.
     */
    public static final byte QueryChannelZone = -128;
    public static final byte QueryZoneCount = -127;
    public static final byte QueryChannelCount = -126;

    /**
     * Private constructor: the class holds only constants and a static method, so it is never
     * instantiated.
     */
    private ChannelZoneSelectFunctions(){}

    /**
     * Compares the code against each constant in turn. An unmatched value such as 9 falls through
     * to the prefix plus the number, giving "ChannelZoneSelectFunctions:9".
     */
    public static String getName(byte function){
        if(function == IncrementZone){
            return "ChannelZoneSelectFunctions.IncrementZone";
        } else if(function == DecrementZone){
            return "ChannelZoneSelectFunctions.DecrementZone";
        } else if(function == IncrementChannel){
            return "ChannelZoneSelectFunctions.IncrementChannel";
        } else if(function == DecrementChannel){
            return "ChannelZoneSelectFunctions.DecrementChannel";
        } else if(function == SetChannelZone){
            return "ChannelZoneSelectFunctions.SetChannelZone";
        } else if(function == SetChannel){
            return "ChannelZoneSelectFunctions.SetChannel";
        } else if(function == SetZone){
            return "ChannelZoneSelectFunctions.SetZone";
        } else if(function == QueryChannelZone){
            return "ChannelZoneSelectFunctions.QueryChannelZone";
        } else if(function == QueryZoneCount){
            return "ChannelZoneSelectFunctions.QueryZoneCount";
        } else if(function == QueryChannelCount){
            return "ChannelZoneSelectFunctions.QueryChannelCount";
        } else {
            return "ChannelZoneSelectFunctions:" + function;
        }
    }
}
