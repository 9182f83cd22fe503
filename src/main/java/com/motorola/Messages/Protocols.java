/*
 * Assigns each protocol a distinct single-bit integer code, with RAW as 0, and maps a code back to
 * a display name for Message.dump. Codes are plain ints, so callers may combine them as bit masks,
 * but getName matches only exact single values.
 */
package com.motorola.Messages;

public class Protocols
{
	/**
	 * RAW uses no bit, so it cannot be told apart inside a combined mask.
	 */
	public static final int RAW			= 0;

	public static final int ARS			= 0x0001; // 1
	public static final int TLM			= 0x0002; // 2
	public static final int TMS			= 0x0004; // 4
	public static final int GPS			= 0x0008; // 8
	public static final int XNL			= 0x0010; // 16
	public static final int ICMP		= 0x0040; // 64
	public static final int SPRITE		= 0x0080; // 128
	public static final int RETR		= 0x0100; // 256
	public static final int PN			= 0x0200; // 512
	public static final int KTERM		= 0x0400; // 1024
	public static final int IC_F1721D	= 0x0800; // 2048
	public static final int UDATA		= 0x1000; // 4096
	public static final int NVX			= 0x2000; // 8192
	public static final int NSP			= 0x4000; // 16384
	public static final int XRT			= 0x8000; // 32768
	public static final int FS5000		= 0x10000; // 65536
	public static final int SWIFT		= 0x20000; // 131072
	public static final int G4S			= 0x40000; // 262144
	public static final int MNIS		= 0x80000; // 524288
	public static final int DDMS_AUTH	= 0x100000; // 1048576
	public static final int SWD			= 0x200000; // 2097152
	public static final int MGW			= 0x400000; // 4194304

	private Protocols()
	{
	}

	/**
	 * Compares by equality, so a combined mask such as ARS|TLM = 3 returns the fallback
	 * "Protocols:3".
	 */
	public static String getName(int protocol)
	{
		if (protocol == RAW)
		{
			return "Protocols.RAW";
		}

		if (protocol == ARS)
		{
			return "Protocols.ARS";
		}

		if (protocol == TLM)
		{
			return "Protocols.TLM";
		}

		if (protocol == TMS)
		{
			return "Protocols.TMS";
		}

		if (protocol == GPS)
		{
			return "Protocols.GPS";
		}

		if (protocol == XNL)
		{
			return "Protocols.XNL";
		}

		if (protocol == ICMP)
		{
			return "Protocols.ICMP";
		}

		if (protocol == SPRITE)
		{
			return "Protocols.SPRITE";
		}

		if (protocol == RETR)
		{
			return "Protocols.RETR";
		}

		if (protocol == PN)
		{
			return "Protocols.PN";
		}

		if (protocol == KTERM)
		{
			return "Protocols.KTERM";
		}

		if (protocol == IC_F1721D)
		{
			// Some display names differ from their constant: IC_F1721D prints with a hyphen, and
			// XRT prints as XRT-9000.
			return "Protocols.IC-F1721D";
		}

		if (protocol == UDATA)
		{
			return "Protocols.UDATA";
		}

		if (protocol == NVX)
		{
			return "Protocols.NVX";
		}

		if (protocol == NSP)
		{
			return "Protocols.NSP";
		}

		if (protocol == XRT)
		{
			return "Protocols.XRT-9000";
		}

		if (protocol == FS5000)
		{
			return "Protocols.FS-5000";
		}

		if (protocol == SWIFT)
		{
			return "Protocols.SWIFT";
		}

		if (protocol == G4S)
		{
			return "Protocols.G4S";
		}

		if (protocol == MNIS)
		{
			return "Protocols.MNIS";
		}

		// DDMS_AUTH, SWD and MGW have no named case and end up here, e.g. SWD gives
		// "Protocols:2097152".
		return "Protocols:" + protocol;
	}
}
