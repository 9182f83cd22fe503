package com.welriVio.SIPMessage;

/**
 * Integer codes 0 to 7 for session modes. GetModeTypeString returns each code's name and returns
 * "No such type" for any other value.
 */
class ModeTypes
{
    public final static int Unknown = 0;
    public final static int Open = 1;
    public final static int Upload = 2;
    public final static int Download = 3;
    public final static int Cancel = 4;
    public final static int Finish = 5;
    public final static int Repeat = 6;
    public final static int Close = 7;

    static String GetModeTypeString(int modeType)
    {
        switch (modeType)
        {
            case 1:
                return "Open";
            case 2:
                return "Upload";
            case 3:
                return "Download";
            case 4:
                return "Cancel";
            case 5:
                return "Finish";
            case 6:
                return "Repeat";
            case 7:
                return "Close";
            case 0:
                return "Unknown";
            default:
                return "No such type";
        }
    }
}
