/*
 * Keeps the list of active SIPResponseHandler instances and serves as their completion callback.
 * When a handler ends with no reply and no cancel, or with an error header, every entry in
 * notDeliveredMessages whose requestID matches respondID gets a failed DeliverResult, with
 * "Request timeout" or the header's error text.
 */
package com.welriVio.SIPMessage;

import android.util.Log;

import com.welriVio.FileTransferService;
import com.welriVio.Interfaces.SIPMessageCallback;

import java.util.ArrayList;

public class SIPResponseController implements SIPMessageCallback {

    /**
     * SIPResponseHandler removes itself through RemoveResponseHandler right after calling
     * OnResponseHandlerDone.
     */
    public final ArrayList<SIPResponseHandler> currentResponseHandlers  = new ArrayList<>();

    public void RemoveResponseHandler(SIPResponseHandler handler){
        currentResponseHandlers.remove(handler);
    }

    public void AddResponseHandler(SIPResponseHandler handler){
        currentResponseHandlers.add(handler);
    }

    @Override
    public void OnResponseHandlerDone(SIPHeader header, boolean respond, boolean cancelled, int respondID) {

        // No reply and no cancel means the handler's timeout ran out.
        if (!respond && !cancelled){
            // Iteration holds the list's monitor, so code changing the list under the same lock
            // cannot interleave.
            synchronized (FileTransferService.serverContactsMessagesController.notDeliveredMessages) {
                for (NotDeliveredMessagesContainer elm:FileTransferService.serverContactsMessagesController.notDeliveredMessages) {
                    if (elm.requestID == respondID){
                        elm.DeliverResult(false, "Request timeout");
                    }
                }
            }
            Log.d("TestSIP","Unstable connection timeout error!!!!!");
        }


        // Checked independently of the branch above; on timeout the header is the handler's
        // default SIPHeader, so the outcome depends on that default's ERR value.
        if (header.ERR){
            synchronized (FileTransferService.serverContactsMessagesController.notDeliveredMessages) {
                for (NotDeliveredMessagesContainer elm:FileTransferService.serverContactsMessagesController.notDeliveredMessages) {
                    if (elm.requestID == respondID){
                        elm.DeliverResult(false, header.errorText.GetValue());
                    }
                }
            }
            Log.d("TestSIP","Unstable connection timeout error!!!!!");
        }
    }
}
