/*
 * No-argument, single-method callback, so a lambda or method reference fits it.
 */
package com.Pelletro.Delegates;

@FunctionalInterface
public interface OnConnectDelegate {
    void run();
}
