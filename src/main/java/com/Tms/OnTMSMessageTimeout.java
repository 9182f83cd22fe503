/*
 * Single-method callback that takes a TMSSimpleTextMessage through timeout.
 */
package com.Tms;

import com.Tms.Messages.TMSSimpleTextMessage;

public interface OnTMSMessageTimeout {
    void timeout(TMSSimpleTextMessage msg);
}
