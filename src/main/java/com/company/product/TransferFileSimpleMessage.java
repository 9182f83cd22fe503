/*
 * Text message subtype that carries file-transfer state: error and progress flags, notification
 * text, file status and path, and sender and chat IDs that default to "-1".
 */
package com.company.product;

import com.Tms.Messages.TMSSimpleTextMessage;

public class TransferFileSimpleMessage extends TMSSimpleTextMessage {
    public boolean isError = false;
    public boolean isInProgress = false;
    public String NotificationText = "";
    public String FileStatus = "";
    public String FilePath = "";
    public String Sender_ID = "-1";
    public String Chat_ID = "-1";

    @Override
    public boolean getIsTransferFile(){
        return true;
    }

}
