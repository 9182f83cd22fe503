/*
 * Holds two data-session flags, encrypted and confirmed. A new instance starts unencrypted and
 * confirmed until the setters change them.
 */
package com.motorola.Messages;

public class DataSessionInfo
{
	private boolean m_encrypted = false;
	private boolean m_confirmed = true;

	public boolean isEncrypted()
	{
		return m_encrypted;
	}

	public void setEncrypted(boolean encrypted)
	{
		m_encrypted = encrypted;
	}

	public boolean getConfirmed()
	{
		return m_confirmed;
	}

	public void setConfirmed(boolean confirmed)
	{
		m_confirmed = confirmed;
	}
}
