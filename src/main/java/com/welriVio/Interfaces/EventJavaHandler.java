/*
 * Callback that reports success with a response string, or failure with an error string.
 */
package com.welriVio.Interfaces;

public interface EventJavaHandler {
    void onSuccess(String response);
    void onError(String error);
}
