/*
 * Checked exception carrying an int error code alongside the message and an optional cause. Both
 * constructors store the code in two fields, and the accessors read and change only ErrorCode.
 */
package com.Pelletro.Exceptions;

public class XnlException extends Exception {

    int ErrorCode = 0;

    private int _errorCode = 0;

    public XnlException(String message, int errorCode) {
        super(message);
        this._errorCode = errorCode;
        this.ErrorCode = errorCode;
    }

    public XnlException(String message, int errorCode, Exception inner) {
        super(message, inner);
        this._errorCode = errorCode;
        this.ErrorCode = errorCode;
    }

    public int GetErrorCode() { return this.ErrorCode; }
    public void SetErrorCode(int value) { this.ErrorCode = value; }
}
