/*
 * Contract for sending requests that control a radio's user-facing output: display brightness,
 * display text, screen saver, tones and battery status queries. Each method takes enum values that
 * pick the function and its settings, plus a delegate that is told the send status. The display
 * text request also takes an XcmpDataField holding the text bytes and their display attributes.
 */
package com.Belrevik.Interfaces;

import com.Belrevik.Enum.BattryLevelFunction;
import com.Belrevik.Enum.BrightnessFunction;
import com.Belrevik.Enum.BrightnessIntensity;
import com.Belrevik.Enum.DispTxtFunction;
import com.Belrevik.Enum.DispTxtToken;
import com.Belrevik.Enum.ScreenSaverFunction;
import com.Belrevik.Enum.ToneControlFunction;
import com.Belrevik.Enum.ToneIdentifier;
import com.Belrevik.Enum.ToneVolumeControl;
import com.Belrevik.Messages.XcmpDataField;
import com.Pelletro.Delegates.MessageSendStatusDelegate;

public interface IErgonomicOutput {

    void SendBrightnessRequest(BrightnessFunction function, BrightnessIntensity value,
                               MessageSendStatusDelegate MessageSendStatusDelegate);

    void SendDisplayTextRequest(DispTxtFunction Function, DispTxtToken TextToken, XcmpDataField Data,
                                MessageSendStatusDelegate MessageSendStatusDelegate);

    void SendScreenSaverRequest(ScreenSaverFunction Function,
                                MessageSendStatusDelegate MessageSendStatusDelegate);

    void SendToneControlRequest(ToneControlFunction function, ToneIdentifier toneID, ToneVolumeControl value,
                                MessageSendStatusDelegate MessageSendStatusDelegate);

    void SendBatteryStatusRequest(BattryLevelFunction BattryFunc,
                                  MessageSendStatusDelegate MessageSendStatusDelegate);
}
