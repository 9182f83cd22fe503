/*
 * Names a set of integer extension type codes and maps a code back to the name of its constant,
 * for display.
 */
package com.welriVio.FIlesMessages;

public class ExtensionTypes {
    public static final int Register = 0x01;
    public static final int Unregister = 0x02;
    public static final int ConfigChanged = 0x03;
    public static final int RegisterChanged = 0x04;
    public static final int LocationChanged = 0x05;
    public static final int LocationInfo = 0x06;
    public static final int TextMessage = 0x07;
    public static final int TextMessageNotify = 0x09;
    public static final int Alarm = 0x0A;
    public static final int Check = 0x0D;
    public static final int DataSession = 0x10;
    public static final int Data = 0x11;
    public static final int Event = 0x12;

    /**
     * Returns "Unknown type" for any code without a constant, such as 0x08, 0x0B, 0x0C, 0x0E,
     * 0x0F, or anything below 0x01 or above 0x12. The case labels repeat the constant values as
     * literals, so a constant and its label are kept equal by hand.
     */
    public static String GetExtentionNameByValue(int value) {
        String result = "";
        switch (value) {
            case 0x01:
                result = "Register";
                break;
            case 0x02:
                result = "Unregister";
                break;
            case 0x03:
                result = "ConfigChanged";
                break;
            case 0x04:
                result = "RegisterChanged";
                break;
            case 0x05:
                result = "LocationChanged";
                break;
            case 0x06:
                result = "LocationInfo";
                break;
            case 0x07:
                result = "TextMessage";
                break;
            case 0x09:
                result = "TextMessageNotify";
                break;
            case 0x0A:
                result = "Alarm";
                break;
            case 0x0D:
                result = "Check";
                break;
            case 0x10:
                result = "DataSession";
                break;
            case 0x11:
                result = "Data";
                break;
            case 0x12:
                result = "Event";
                break;
            default:
                result = "Unknown type";
                break;
        }
        return result;
    }
}
