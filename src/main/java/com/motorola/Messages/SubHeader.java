/*
 * Splits the seven bits below the extension flag into a two-bit part 1 (bits 6–5) and a five-bit
 * part 2 (bits 4–0), or reads them together as one seven-bit part.
 */
package com.motorola.Messages;

public class SubHeader extends Header
{
	public SubHeader(byte data)
	{
		super(data);
	}

//	7 6 5 4 3 2 1 0
	private static final byte C_RS1_MASK = (byte)0x60;   // 0110 0000

	public byte getPart1()
	{
		// E.g. 0xE5 (1110 0101) masks to 0x60, and the shift gives 3.
		return (byte) ((getData() & C_RS1_MASK) >> 5);
	}

	public void setPart1(byte value)
	{
		byte data = getData();
		data &= ((byte)0x9F);     // 1001 1111
		// Values above 3 lose their high bits: 5 becomes 1.
		data |= (byte)(((byte)((byte) value << 5) & C_RS1_MASK));

		setData(data);
	}

//	7 6 5 4 3 2 1 0
	private static final byte C_RS2_MASK = (byte)0x1F;   // 0001 1111

	public byte getPart2()
	{
		return (byte) (getData() & C_RS2_MASK);
	}

	public void setPart2(byte value)
	{
		byte data = getData();
		data &= ((byte)0xE0);     // 1110 0000
		data |= (byte)(value & C_RS2_MASK);

		setData(data);
	}

//	7 6 5 4 3 2 1 0
	private static final byte C_RS_MASK = (byte)0x7F; // 0111 1111

	public byte getPart()
	{
		return (byte) (getData() & C_RS_MASK);
	}

	public void setPart(byte value)
	{
		byte data = getData();
		data &= ((byte)0x80);     // 1000 0000
		data |= (byte)(value & C_RS_MASK);

		setData(data);
	}
}
