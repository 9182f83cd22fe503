/*
 * Declares an XCMP session that runs over an XNL link. It covers connecting by address, by address
 * and port, or by a prepared device, and sending messages with an optional destination and a
 * send-status callback. It also covers waiting on the link with Join and disconnecting. Callers
 * reach the underlying link through getXnl and device discovery through GetDeviceDiscovery.
 */
package com.Belrevik;

import com.Belrevik.Delegates.XcmpConnectionDelegate;
import com.Belrevik.Delegates.XcmpDisconnectionDelegate;
import com.Belrevik.Delegates.XcmpErrorDelegate;
import com.Belrevik.Delegates.XcmpMessageReceived;
import com.Belrevik.Delegates.XcmpRssiDelegate;
import com.Belrevik.Delegates.XcmpSysMapBroadcastDelegate;
import com.Belrevik.Interfaces.IDeviceDiscovery;
import com.Belrevik.Messages.XcmpMessage;
import com.Pelletro.Delegates.MessageSendStatusDelegate;
import com.Pelletro.IXnl;
import com.Pelletro.IXnlDevice;

public interface IXcmp {

    IXnl getXnl();

    boolean IsConnected();

    void Connect(String ipAddress, String password, String modelNumber);

    void Connect(String ip, int port, String password, String modelNumber);

    void Connect(IXnlDevice device);

    void Disconnect(boolean shutdownGraceful);

    void Send(XcmpMessage message, MessageSendStatusDelegate callback, Object state);

    void Send(XcmpMessage message, short destinationAddr, MessageSendStatusDelegate callback,Object state);

    void Join();

    void Join(int timeout);

    IDeviceDiscovery GetDeviceDiscovery();

    int getDefaultPortNumber();

    /**
     * Fields declared in an interface are implicitly public, static and final, so these six are
     * constants that stay null. An implementing class that declares instance fields with the same
     * names hides them.
     */
    XcmpConnectionDelegate OnConnect = null;
    XcmpDisconnectionDelegate OnDisconnect = null;
    XcmpErrorDelegate OnError = null;
    XcmpMessageReceived OnMessageReceived = null;
    XcmpRssiDelegate OnRssiResult = null;
    XcmpSysMapBroadcastDelegate OnSysMapBroadcast = null;
}
