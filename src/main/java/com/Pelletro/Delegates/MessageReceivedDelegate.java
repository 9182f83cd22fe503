/*
 * Single-method callback that receives one XnlMessage, so a lambda can serve as the handler.
 */
package com.Pelletro.Delegates;

import com.Pelletro.Messages.XnlMessage;

@FunctionalInterface
public interface MessageReceivedDelegate {
    void run(XnlMessage message);
}
