package com.welriVio.Interfaces;

/**
 * Reports whether message messageID was answered, and whether its handler was cancelled.
 */
public interface SystemMessageCallback {
    void ResponseOnMessageSend(boolean isSuccessfull, int messageID, boolean cancelled);
}
