/*
 * Exception whose two constructors set the AlreadyConnected error code, passing either a null
 * message or the given one.
 */
package com.Belrevik.Exceptions;

import com.Belrevik.Enum.XcmpError;

public class XcmpRadioAlreadyConnectedException extends XcmpException {
    public XcmpRadioAlreadyConnectedException()
    {
        super(null, XcmpError.AlreadyConnected.code);
    }
    public XcmpRadioAlreadyConnectedException(String message)
    {
        super(message, XcmpError.AlreadyConnected.code);
    }
}
