/*
 * Defines the packet type codes that Message.CreateMessage switches on: 119 to 127, which fit the
 * header's 7-bit payload type, plus 0 for Unknown. GetNameByID maps a code to a display name.
 */
package com.welriVio.FIlesMessages;

public class MessageTypes {
    public static final int Unknown = 0;
    public static final int Reconnect = 119;
    public static final int Progress = 120;
    public static final int Cancel = 121;
    public static final int Acknowledge = 122;
    public static final int Report = 123;
    public static final int StopSession = 124;
    public static final int Data = 125;
    public static final int StartSession = 126;
    public static final int Ping = 127;

    /**
     * Any code other than the nine named types, including 0, gives "Unknown". The labels use the
     * constants themselves, so renumbering a constant keeps its name in step.
     */
    public static String GetNameByID(int id)
    {
        String name = "";
        switch(id)
        {
            case Acknowledge:
                name = "Acknowledge";
                break;
            case Cancel:
                name= "Cancel";
                break;
            case Data:
                name = "Data";
                break;
            case Ping:
                name = "Ping";
                break;
            case Progress:
                name = "Progress";
                break;
            case Reconnect:
                name = "Reconnect";
                break;
            case Report:
                name = "Report";
                break;
            case StartSession:
                name = "StartSession";
                break;
            case StopSession:
                name = "StopSession";
                break;
            case Unknown:
            default:
                name = "Unknown";
                break;
        }
        return name;
    }
}
