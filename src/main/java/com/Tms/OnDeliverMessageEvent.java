/*
 * Single-method callback that takes a TMSSimpleTextMessage through deliver.
 */
package com.Tms;

import com.Tms.Messages.TMSSimpleTextMessage;

@FunctionalInterface
public interface OnDeliverMessageEvent {
    void deliver(TMSSimpleTextMessage msg);
}
