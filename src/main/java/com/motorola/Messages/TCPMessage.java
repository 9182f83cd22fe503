/*
 * Abstract Message subtype that only forwards the raw-data constructor.
 */
package com.motorola.Messages;

public abstract class TCPMessage extends Message
{
	public TCPMessage()
	{
	}

	public TCPMessage(byte[] receivedRawData)
	{
		super(receivedRawData);
	}
}
