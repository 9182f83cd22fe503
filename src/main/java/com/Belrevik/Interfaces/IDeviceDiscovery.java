/*
 * Contract for sending three radio queries: RSSI, radio status for a given condition, and version
 * info for a device type. Each takes caller data and a delegate that receives the send status.
 */
package com.Belrevik.Interfaces;

import com.Belrevik.Enum.StatusCondition;
import com.Belrevik.Enum.VerInfoDeviceType;
import com.Pelletro.Delegates.MessageSendStatusDelegate;

public interface IDeviceDiscovery {
    void SendXcmpRssiRequest(Object Handle, MessageSendStatusDelegate delegate);
    void SendXcmpRadioStatusRequest(StatusCondition Condition, Object userData, MessageSendStatusDelegate messageSendStatusDelegate);

    void SendVerInfoRequest(VerInfoDeviceType deviceType, Object userData,
                            MessageSendStatusDelegate messageSendStatusDelegate);
}
