/*
 * Base for protocol messages: it holds a timestamp, a send priority, the received raw bytes and
 * sender and recipient socket endpoints, while subclasses supply the protocol code and their byte
 * encoding. A received message is stamped with the current time when constructed. The no-argument
 * constructor keeps the epoch date, which dump treats as unset. dump builds a readable summary
 * from whichever fields are set, and toString gives the protocol code plus the formatted date.
 */
package com.motorola.Messages;

import com.Garraria.Utils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Date;

public abstract class Message
{
	private Date                m_date                = new Date(0);
	private MessageSendPriority m_sendPriority        = MessageSendPriority.Normal;
	private byte[]              m_receivedRawData     = null;
	private InetSocketAddress   m_senderEndPoint      = Utils.INET_SOCKET_ADDRESS_NONE;
	private InetSocketAddress   m_recipientEndPoint   = Utils.INET_SOCKET_ADDRESS_NONE;


	/**
	 * Leaves the date at epoch 0, so dump omits the Date line.
	 */
	protected Message()
	{

	}

	protected Message(byte[] receivedRawData)
	{
		m_date = new Date();
		m_receivedRawData = receivedRawData;
	}

	public Date getDate()
	{
		return m_date;
	}

	public void setDate(Date date)
	{
		m_date = date;
	}

	public byte[] getReceivedRawData()
	{
		return m_receivedRawData;
	}

	public void setReceivedRawData(byte[] receivedRawData)
	{
		m_receivedRawData = receivedRawData;
	}

	public MessageSendPriority getSendPriority()
	{
		return m_sendPriority;
	}

	public void setSendPriority(MessageSendPriority sendPriority)
	{
		m_sendPriority = sendPriority;
	}

	public abstract int getProtocol();

	public InetSocketAddress getSenderEndPoint()
	{
		return m_senderEndPoint;
	}

	public void setSenderEndPoint(InetSocketAddress senderEndPoint)
	{
		m_senderEndPoint = senderEndPoint;
	}

	public InetSocketAddress getRecipientEndPoint()
	{
		return m_recipientEndPoint;
	}

	public void setRecipientEndPoint(InetSocketAddress recipientEndPoint)
	{
		m_recipientEndPoint = recipientEndPoint;
	}

	@Override
	public String toString()
	{
		return getProtocol() + ": " + Utils.DATE_FORMAT_DOT_NET_G.format(m_date);
	}

	public String dump()
	{
		StringBuilder sb = new StringBuilder();

		if (m_date.getTime() != 0)
		{
			sb.append("Date: ").append(Utils.DATE_FORMAT_DOT_NET_O.format(m_date)).append("\n");
		}

		// An endpoint that is null or carries a wildcard address is omitted here, and
		// UDPMessage.dump then falls back to its plain addresses.
		if ((m_senderEndPoint != null) && !m_senderEndPoint.getAddress().isAnyLocalAddress())
		{
			sb.append("Sender: ").append(m_senderEndPoint).append("\n");
		}

		if ((m_recipientEndPoint != null) && !m_recipientEndPoint.getAddress().isAnyLocalAddress())
		{
			sb.append("Recipient: ").append(m_recipientEndPoint).append("\n");
		}

		sb.append("Protocol: ").append(Protocols.getName(getProtocol())).append("\n");

		return sb.toString();
	}

	/**
	 * Subclasses produce the message's byte encoding.
	 */
	public abstract byte[] render() throws IOException;
}
