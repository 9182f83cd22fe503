/*
 * Checked exception that wraps the exception raised while parsing a message.
 */
package com.motorola.Messages;

public class MessageParseException extends Exception
{
	public MessageParseException(Exception ex)
	{
		super(ex);
	}
}
