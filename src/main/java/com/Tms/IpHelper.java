/*
 * Declares the gateway lookup that CAINetwork.normalizeStationAddress calls for each candidate
 * address.
 */
package com.Tms;

import java.net.Inet4Address;
import java.net.SocketException;

public class IpHelper {
    public static Inet4Address GetGatewayAddress(Inet4Address ipAdress) throws SocketException {
        throw new UnsupportedOperationException("not implemented");
    }
}
