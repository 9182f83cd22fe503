/*
 * Error kinds with int codes 0 to 2; XnlConnectionException reuses ConnectionFailure's code.
 */
package com.Pelletro.Enums;

public enum XnlError {
    NoReply(0),
    ConnectionFailure(1),
    AlreadyConnected(2);

    public int code = 0;
    XnlError(int code) { this.code = code; }
}
