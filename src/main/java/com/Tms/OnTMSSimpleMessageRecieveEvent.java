/*
 * Single-method callback that takes a TMSSimpleTextMessage through Recieve.
 */
package com.Tms;

import com.Tms.Messages.TMSSimpleTextMessage;

@FunctionalInterface
public interface OnTMSSimpleMessageRecieveEvent {
    void Recieve(TMSSimpleTextMessage msg);
}
