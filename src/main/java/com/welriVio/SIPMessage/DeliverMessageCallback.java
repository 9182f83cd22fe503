package com.welriVio.SIPMessage;

/**
 * Reports whether the message with the given id was delivered.
 */
interface DeliverMessageCallback
{
    void DeliverResult(boolean delivered, String messageId);
}
