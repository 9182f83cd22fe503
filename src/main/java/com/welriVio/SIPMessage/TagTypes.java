/*
 * Holds the integer tag values that prefix each field in the serialized messages: readers switch
 * on them and writers pass them to WriteFieldIntoBytes or WriteVarInt. No two constants share a
 * value, so a tag read from a stream maps to at most one name, and 0x09 and 0x36 are not assigned.
 */
package com.welriVio.SIPMessage;

/// <summary>
/// Contains all possible tags for the Serializattion of the message
/// </summary>
public class TagTypes {
    //message data tags

    public final static int Success = 0x01;
    /**
     * Reason 0x02 is read by both session and notify messages.
     */
    public final static int Reason = 0x02;
    public final static int Source = 0x03;
    public final static int Target = 0x04;
    public final static int TargetSystem = 0x05;
    public final static int ProtocolVersion = 0x06;
    public final static int RegisterServices = 0x07;
    public final static int RadioRange = 0x08;
    public final static int BeaconCount = 0x10;
    public final static int DefaultTarget = 0x11;
    public final static int DefaultTargetSystem = 0x12;
    public final static int RegisterGroup = 0x13;
    public final static int UnregisterGroup = 0x14;
    public final static int RegisterRadio = 0x15;
    public final static int UnregisterRadio = 0x16;
    public final static int RegisterBeacon = 0x17;
    public final static int UnregisterBeacon = 0x18;
    public final static int RegisterDispatcher = 0x19;
    public final static int UnregisterDispatcher = 0x1a;
    public final static int RegisterJobStatus = 0x1b;
    public final static int UnregisterJobStatus = 0x1c;
    public final static int RegisterBeaconFilter = 0x1d;
    public final static int UnregisterBeaconFilter = 0x1e;

    /**
     * NotifyType 0x25 fills the slot between Attach 0x24 and Mode 0x26, although it is declared
     * further down.
     */
    public final static int RequestID = 0x21;
    public final static int Subject = 0x22;
    public final static int Text = 0x23;
    public final static int Attach = 0x24;
    public final static int Mode = 0x26;
    public final static int Options = 0x27;
    public final static int SessionID = 0x28;
    public final static int Path = 0x29;
    public final static int Filetype = 0x2a;
    public final static int FileID = 0x2b;
    public final static int Length = 0x2c;
    public final static int SSRC = 0x2d;
    public final static int LostData = 0x2e;
    public final static int NotifyType = 0x25;
    /**
     * NMEA is 0x1f while Nmea below is 0x2f; the names differ only in case, so match by value.
     */
    public final static int NMEA = 0x1f;
    public final static int indoorEmergencyInterval = 0x39;
    public final static int eventType = 0x3a;
    public final static int locationEmergencyInterval = 0x38;
    /**
     * Indoor is 0x20 and InDoor is 0x30, two separate tags.
     */
    public final static int Indoor = 0x20;

    public final static int Nmea = 0x2f;
    public final static int InDoor = 0x30;
    public final static int ErrorCode = 0x31;
    public final static int PTTState= 0x32;
    public final static int CallMode = 0x33;
    public final static int UserName = 0x34;
    public final static int UserPass = 0x35;
    public final static int key = 0x37;
    public final static int interval = 0x3c;
    public final static int action = 0x3b;

    //property tags
    public final static int InviteMode = 0x0a;
    public final static int EndPoint = 0x0b;
    public final static int LoadData = 0x0c;
    public final static int LocationPriority = 0x0d;
    public final static int LocationInterval = 0x0e;
    public final static int IndoorInterval = 0x0f;
}
