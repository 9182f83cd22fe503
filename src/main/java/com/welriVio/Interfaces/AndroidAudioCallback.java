/*
 * Callback that reports a file length as an int, or reports an error message.
 */
package com.welriVio.Interfaces;

public interface AndroidAudioCallback {
    void onGetFileLength(int length);
    void onError(String message);
}
