/*
 * Callback that receives a SIPHeader, two flags and a message ID when response handling finishes.
 */
package com.welriVio.Interfaces;

import com.welriVio.SIPMessage.SIPHeader;

public interface SIPMessageCallback {
    void OnResponseHandlerDone(SIPHeader header, boolean justForSend, boolean isSuccess, int messageID);
}
