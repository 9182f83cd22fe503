/*
 * Callback for the end of a connection attempt, given whether it succeeded.
 */
package com.Belrevik.Delegates;

@FunctionalInterface
public interface XcmpConnectionDelegate {
    public void run(boolean success);
}
