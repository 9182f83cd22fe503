/*
 * Receives a transfer cancellation, with a flag for whether to post it to the client, and a
 * request to close the service manually.
 */
package com.welriVio.Interfaces;

public interface FileTranserCancelEvents {
    void TransferCancelled(boolean postToClient);
    void CloseServiceManually();
}
