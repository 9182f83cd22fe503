/*
 * Listener type called by DispatcherXcmpMessageReceived.Invoke with message and context.
 */
package com.Belrevik.Delegates;

import com.Belrevik.Messages.XcmpMessage;

@FunctionalInterface
public interface XcmpMessageReceived {
    public void run(XcmpMessage msg, Object context);
}
