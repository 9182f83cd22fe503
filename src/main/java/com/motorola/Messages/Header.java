/*
 * Wraps one header byte whose top bit flags that extensions follow; SubHeader reads and writes the
 * remaining seven bits.
 */
package com.motorola.Messages;

public class Header
{
	private byte m_data;

	public Header(byte data)
	{
		m_data = data;
	}

	// 7 6 5 4 3 2 1 0
	private static final byte C_EXT_MASK = (byte) 0x80; // 1000 0000

	public byte getData()
	{
		return m_data;
	}

	public void setData(byte data)
	{
		m_data = data;
	}

	public boolean isExtentionsExists()
	{
		// Sign extension makes both sides -128 when bit 7 is set, e.g. 0x85 gives -128 == -128.
		return (m_data & (~0x7F)) == C_EXT_MASK;
	}

	public void setExtentionsExists(boolean value)
	{
		if (value)
		{
			m_data |= C_EXT_MASK;
		}
		else
		{
			m_data &= ((byte) 0x7F);
		}
	}
}
