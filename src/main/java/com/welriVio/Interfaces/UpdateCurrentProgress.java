/*
 * Progress listener with a receive-side byte count, and a send-side count that also carries a chat
 * ID and a not-delivered flag.
 */
package com.welriVio.Interfaces;

public interface UpdateCurrentProgress {
    void OnGettingProgressChanged(int bytes);
    void OnSendingProgressChanged(int bytes, int chatID, boolean FromNotDelivered);
}
