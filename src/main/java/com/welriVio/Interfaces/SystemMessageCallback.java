package com.welriVio.Interfaces;

/**
 * Reports whether message messageID was sent, and which handler asked for it.
 */
public interface SystemMessageCallback {
    void ResponseOnMessageSend(boolean isSuccessfull, int messageID, boolean isUnityHandler);
}
