/*
 * Callback pairing a sent XnlMessage with its SendStatus, Success or Failed, in one lambda.
 */
package com.Pelletro.Delegates;

import com.Pelletro.Enums.SendStatus;
import com.Pelletro.Messages.XnlMessage;

@FunctionalInterface
public interface MessageSendStatusDelegate {
    void run(XnlMessage message, SendStatus status);
}
