/*
 * Single-method callback, onRadioReconnected, which takes no arguments and returns nothing.
 */
package com.welriVio.Interfaces;

public interface RadioReconnectEvent {
    void onRadioReconnected();
}
