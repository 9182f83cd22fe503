/*
 * Two-value outcome, Success or Failed, passed with a message to MessageSendStatusDelegate.
 */
package com.Pelletro.Enums;

public enum SendStatus {
    Success,
    Failed
}
