/*
 * Callback type that receives one XcmpError value when invoked.
 */
package com.Belrevik.Delegates;

import com.Belrevik.Enum.XcmpError;

@FunctionalInterface
public interface XcmpErrorDelegate {
    public void run(XcmpError error);
}
