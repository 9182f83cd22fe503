package com.Belrevik.Enum;

/**
 * Errors reported through XcmpErrorDelegate; code is the XcmpException error code.
 */
public enum XcmpError {
    UnknownError(0),
    NoReply(1),
    ConnectionFailure(2),
    AlreadyConnected(3),
    RequestTimeout(4),
    InvalidParameter(5);

    public int code = 0;

    XcmpError(int code) {
        this.code = code;
    }
}
