/*
 * Exception whose two constructors set the InvalidParameter error code, with either a null message
 * or the given one.
 */
package com.Belrevik.Exceptions;

import com.Belrevik.Enum.XcmpError;

public class XcmpInvalidParameterException extends XcmpException {
    public XcmpInvalidParameterException()
    {
        super(null, XcmpError.InvalidParameter.code);
    }

    public XcmpInvalidParameterException (String message)
    {
        super(message, XcmpError.InvalidParameter.code);
    }
}
