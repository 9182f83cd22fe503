/*
 * XnlMessage subclass that adds no fields; both constructors only forward to the base class.
 */
package com.Pelletro.Messages;

public class XNLUnknownMessage extends XnlMessage {

    public XNLUnknownMessage(byte[] data) { super(data); }
    public XNLUnknownMessage() {super(); }

}
