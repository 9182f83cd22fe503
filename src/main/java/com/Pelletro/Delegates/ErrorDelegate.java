/*
 * Callback contract that hands a single XnlError to a listener, usable as a lambda.
 */
package com.Pelletro.Delegates;

import com.Pelletro.Enums.XnlError;

@FunctionalInterface
public interface ErrorDelegate {
    void run(XnlError error);
}
