/*
 * Callback type taking no arguments, for reporting a disconnection.
 */
package com.Belrevik.Delegates;

@FunctionalInterface
public interface XcmpDisconnectionDelegate {
    public void run();
}
