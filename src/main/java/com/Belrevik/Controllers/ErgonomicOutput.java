/*
 * Turns brightness, display text, screen-saver, tone and battery requests into Xcmp messages and
 * sends them over one IXcmp link. Each public request method checks IsConnected first and sends
 * nothing otherwise. Each also passes a null context to Send, so callbacks receive no caller
 * state. The battery request differs from the rest: it sends two messages back to back, a status
 * request followed by a bare XcmpBattery message.
 */
package com.Belrevik.Controllers;

import com.Belrevik.Enum.BattryLevelFunction;
import com.Belrevik.Enum.BrightnessFunction;
import com.Belrevik.Enum.BrightnessIntensity;
import com.Belrevik.Enum.DispTxtFunction;
import com.Belrevik.Enum.DispTxtToken;
import com.Belrevik.Enum.ScreenSaverFunction;
import com.Belrevik.Enum.ToneControlFunction;
import com.Belrevik.Enum.ToneIdentifier;
import com.Belrevik.Enum.ToneVolumeControl;
import com.Belrevik.IXcmp;
import com.Belrevik.Interfaces.IErgonomicOutput;
import com.Belrevik.Messages.XcmpBattery;
import com.Belrevik.Messages.XcmpBatteryStatusRequest;
import com.Belrevik.Messages.XcmpBrightnessRequest;
import com.Belrevik.Messages.XcmpDataField;
import com.Belrevik.Messages.XcmpDisplayTextRequest;
import com.Belrevik.Messages.XcmpScreenSaverRequest;
import com.Belrevik.Messages.XcmpToneControlRequest;
import com.Pelletro.Delegates.MessageSendStatusDelegate;

public class ErgonomicOutput implements IErgonomicOutput {
    private IXcmp _xcmp;

    public ErgonomicOutput(IXcmp xcmp) {
        _xcmp = xcmp;
    }

    @Override
    public void SendBrightnessRequest(BrightnessFunction BrFunc, BrightnessIntensity intensity, MessageSendStatusDelegate callback) {
        if (_xcmp.IsConnected()) {
            XcmpBrightnessRequest xcmpBrReq = new XcmpBrightnessRequest(BrFunc, intensity);
            _xcmp.Send(xcmpBrReq, callback, null);
        }
    }

    @Override
    public void SendDisplayTextRequest(DispTxtFunction function, DispTxtToken txtToken, XcmpDataField dataField, MessageSendStatusDelegate callback) {
        if (_xcmp.IsConnected()) {
            XcmpDisplayTextRequest dispTxtReq = new XcmpDisplayTextRequest(function, txtToken, dataField);
            _xcmp.Send(dispTxtReq, callback, null);
        }
    }

    @Override
    public void SendScreenSaverRequest(ScreenSaverFunction function, MessageSendStatusDelegate callback) {
        if (_xcmp.IsConnected()) {
            XcmpScreenSaverRequest screenSaverReq = new XcmpScreenSaverRequest(function);
            _xcmp.Send(screenSaverReq, callback, null);
        }
    }

    @Override
    public void SendToneControlRequest(ToneControlFunction tcFunction, ToneIdentifier id, ToneVolumeControl volume, MessageSendStatusDelegate callback) {
        if (_xcmp.IsConnected()) {
            XcmpToneControlRequest toneControlReq = new XcmpToneControlRequest(tcFunction, id, volume);
            _xcmp.Send(toneControlReq, callback, null);
        }
    }

    @Override
    public void SendBatteryStatusRequest(BattryLevelFunction function, MessageSendStatusDelegate callback) {
        if (_xcmp.IsConnected()) {
            XcmpBatteryStatusRequest batteryStatusReq = new XcmpBatteryStatusRequest(BattryLevelFunction.GET_BATT_STATUS);
            _xcmp.Send(batteryStatusReq, callback, null);
            // This runs only inside the connection check, and the second message is handed to Send
            // straight after the first.
            SendBatteryLevel();
        }
    }

    /**
     * There is no connection check of its own here. Within this class it is reached only from
     * SendBatteryStatusRequest, after IsConnected returned true, so a call from outside goes
     * straight to Send without that check.
     */
    public void SendBatteryLevel() {
        XcmpBattery xcmpBattery = new XcmpBattery();
        // Both the callback and the context are null, so no caller is handed a send status for
        // this message.
        _xcmp.Send(xcmpBattery, null, null);
    }
}
