/*
 * Parameterless callback with one method, so any lambda or method reference can implement it.
 */
package com.Pelletro.Delegates;

@FunctionalInterface
public interface OnDisconnectDelegate {
    void run();
}
