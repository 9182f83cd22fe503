/*
 * Checked exception that carries an integer error code beside its message. Both constructors set
 * the code, and the three-argument one also passes the cause to the superclass.
 */
package com.Belrevik.Exceptions;

public class XcmpException extends Exception {
    private int _errorCode;


    public XcmpException ( String message, int errorCode){
        super(message);
        this._errorCode = errorCode;
    }

    public XcmpException ( String message, int errorCode, Exception e){
        super(message,e);
        this._errorCode = errorCode;
    }

    public int getErrorCode() { return _errorCode; }

    public void setErrorCode(int _errorCode) {
        this._errorCode = _errorCode;
    }
}
