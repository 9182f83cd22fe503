/*
 * Callback that reports success with no data, or failure with an error message.
 */
package com.welriVio.Interfaces;

public interface DataMessageCallback {
    void OnSuccess();
    void OnError(String errorMessage);
}
