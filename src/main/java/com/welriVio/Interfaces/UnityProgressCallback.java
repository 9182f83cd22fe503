/*
 * Receives receive-progress and send-progress values and the length of a received file.
 */
package com.welriVio.Interfaces;

public interface UnityProgressCallback {
    void GetProgressChanged(int value);
    void SendProgressChanged(int value);
    void ReceivedFileLength(long len);
}
