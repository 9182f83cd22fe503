/*
 * Maps the two numeric error codes to user-facing messages, and any other number gives "Unknown
 * error". Only NotEnoughSpace is visible outside the package.
 */
package com.welriVio.RadioFileTransfer;

public class ErrorTypes {
     static final int ClientIsBusy = 603;
     public static final int NotEnoughSpace = 507;

    static String GetErrorMessageByNumber(int errorNumber){
        switch (errorNumber)
        {
            case NotEnoughSpace:
                return "Not enough free space on disk";
            case ClientIsBusy:
                return "Too many transfers now";
        }
        return "Unknown error";
    }
}
