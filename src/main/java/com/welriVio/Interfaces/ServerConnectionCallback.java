package com.welriVio.Interfaces;

/**
 * Callback interface for server connection events
 */
public interface ServerConnectionCallback {
    /**
     * Both outcomes pass a second string alongside the main response or error.
     */
    void onSuccess(String response, String additionalResponse);
    void onError(String error, String errorDescription);
}
