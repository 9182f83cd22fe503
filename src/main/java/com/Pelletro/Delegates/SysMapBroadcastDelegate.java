/*
 * Callback that receives an array of SysmapDevice entries through one lambda-friendly method.
 */
package com.Pelletro.Delegates;

import com.motorola.SysmapDevice;

@FunctionalInterface
public interface SysMapBroadcastDelegate {
    void run(SysmapDevice[] devices);
}
