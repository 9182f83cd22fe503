/*
 * A message type with no fields of its own; its buffer constructor passes the buffer to
 * XcmpMessage.
 */
package com.Belrevik.Messages;

public class XcmpEmpty extends XcmpMessage {
	
	public XcmpEmpty(byte[] buffer) {
		super(buffer);
	}
}
