/*
 * Four connection-progress states, declared in order from WaitConnect through DiscoverMaster and
 * Connecting to Connected.
 */
package com.Pelletro.Enums;

public enum XnlState {
    WaitConnect,
    DiscoverMaster,
    Connecting,
    Connected
}
