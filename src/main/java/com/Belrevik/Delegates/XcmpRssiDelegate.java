/*
 * Callback type that receives an RSSI reading as a double, plus caller context.
 */
package com.Belrevik.Delegates;

@FunctionalInterface
public interface XcmpRssiDelegate {
    public void run(double RSSI, Object context);
}
