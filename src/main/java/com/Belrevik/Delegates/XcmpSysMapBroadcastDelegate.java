/*
 * Callback type that receives an array of SysmapDevice entries at once.
 */
package com.Belrevik.Delegates;

import com.motorola.SysmapDevice;

@FunctionalInterface
public interface XcmpSysMapBroadcastDelegate {
    public void run(SysmapDevice[] devices);
}
