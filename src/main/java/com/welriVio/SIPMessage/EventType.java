package com.welriVio.SIPMessage;

/**
 * Integer codes for event kinds, from unknown at 0 to alarm at 3.
 */
public class EventType
{
    public final static int unknown = 0;
    public final static int key = 1;
    public final static int loneworker = 2;
    public final static int alarm = 3;
}
