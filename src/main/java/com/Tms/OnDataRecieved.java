/*
 * Callback that Client's receive loop calls with each datagram, whose buffer is reused.
 */
package com.Tms;

import java.net.DatagramPacket;

@FunctionalInterface
public interface OnDataRecieved {
    void Recieve(DatagramPacket packet);
}
