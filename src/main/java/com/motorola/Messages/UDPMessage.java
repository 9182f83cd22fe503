/*
 * Extends Message with plain sender and recipient addresses, an abstract request id and optional
 * session flags. dump adds those addresses only where the base dump printed no endpoint, so each
 * party appears at most once.
 */
package com.motorola.Messages;

import com.Tms.CAINetwork;

import java.net.Inet4Address;
import java.net.InetAddress;

public abstract class UDPMessage extends Message
{
	private InetAddress m_sender      = null;
	private InetAddress m_recipient   = null;
	/**
	 * Null until setSessionInfo is called; neither constructor sets it.
	 */
	private DataSessionInfo m_sessionInfo = null;

	public UDPMessage()
	{
	}

	public UDPMessage(byte[] receivedRawData, InetAddress sender, InetAddress recipient)
	{
		super(receivedRawData);

		m_sender    = sender;
		m_recipient = recipient;
	}

	public InetAddress getSender()
	{
		return m_sender;
	}

	public void setSender(InetAddress sender)
	{
		m_sender = sender;
	}

	public InetAddress getRecipient()
	{
		return m_recipient;
	}

	public void setRecipient(InetAddress recipient)
	{
		m_recipient = recipient;
	}

	public abstract long getRequestId();

	public DataSessionInfo getSessionInfo()
	{
		return m_sessionInfo;
	}

	public void setSessionInfo(DataSessionInfo sessionInfo)
	{
		m_sessionInfo = sessionInfo;
	}

	public int getConvertedRadioId()
	{
		// A non-null sender that is not IPv4 makes the cast throw ClassCastException.
		return CAINetwork.getIdByAddress((Inet4Address) getSender());
	}

	public String dump()
	{
		StringBuilder sb = new StringBuilder();

		sb.append(super.dump());

		// Mirrors Message.dump's endpoint test, so at most one Sender line is written.
		if ((getSenderEndPoint() == null || getSenderEndPoint().getAddress().isAnyLocalAddress()) &&
			    ((m_sender != null) && !m_sender.isAnyLocalAddress()))
		{
			sb.append("Sender: ").append(m_sender).append("\n");
		}

		if ((getRecipientEndPoint() == null || getRecipientEndPoint().getAddress().isAnyLocalAddress()) &&
				((m_recipient != null) && !m_recipient.isAnyLocalAddress()))
		{
			sb.append("Recipient: ").append(m_recipient).append("\n");
		}

		return sb.toString();
	}
}
