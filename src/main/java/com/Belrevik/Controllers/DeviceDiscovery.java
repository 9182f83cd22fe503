/*
 * Builds version-info and radio-status request messages and hands them to the shared IXcmp link,
 * but only while that link reports a connection. The caller's context and callback go to Send
 * unchanged, and the RSSI request is a radio-status request with the ReadRssi condition.
 */
package com.Belrevik.Controllers;

import com.Belrevik.Enum.StatusCondition;
import com.Belrevik.Enum.VerInfoDeviceType;
import com.Belrevik.IXcmp;
import com.Belrevik.Interfaces.IDeviceDiscovery;
import com.Belrevik.Messages.XcmpRadioStatusRequest;
import com.Belrevik.Messages.XcmpVersionInfoRequest;
import com.Pelletro.Delegates.MessageSendStatusDelegate;

public class DeviceDiscovery implements IDeviceDiscovery {
    IXcmp _xcmp;

    public DeviceDiscovery(IXcmp xcmp) {
        _xcmp = xcmp;
    }

    @Override
    public void SendVerInfoRequest(VerInfoDeviceType deviceType, Object context, MessageSendStatusDelegate callback) {
        // When not connected nothing is sent and the callback is not called from here, so a caller
        // waiting on it gets no notice from this method.
        if (_xcmp.IsConnected()) {
            XcmpVersionInfoRequest xcmpVerInfoReq = new XcmpVersionInfoRequest();
            xcmpVerInfoReq.SetType(deviceType);
            _xcmp.Send(xcmpVerInfoReq, callback, context);
        }
    }

    @Override
    public void SendXcmpRssiRequest(Object context, MessageSendStatusDelegate callback) {
        SendXcmpRadioStatusRequest(StatusCondition.ReadRssi, context, callback);
    }

    @Override
    public void SendXcmpRadioStatusRequest(StatusCondition op, Object context, MessageSendStatusDelegate callback) {
        if (_xcmp.IsConnected()) {
            XcmpRadioStatusRequest req = new XcmpRadioStatusRequest(op);
            _xcmp.Send(req, callback, context);
        }
    }
}
