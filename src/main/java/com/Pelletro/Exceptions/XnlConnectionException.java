/*
 * XnlException preset with ConnectionFailure's error code 1, so callers supply only an optional
 * message and cause; the no-argument form passes a null message.
 */
package com.Pelletro.Exceptions;

import com.Pelletro.Enums.XnlError;

public class XnlConnectionException extends XnlException {

    public XnlConnectionException() {
        super(null, XnlError.ConnectionFailure.code);
    }

    public XnlConnectionException(String message) {
        super(message, XnlError.ConnectionFailure.code);
    }

    public XnlConnectionException(String message, Exception inner) {
        super(message, XnlError.ConnectionFailure.code, inner);
    }
}
