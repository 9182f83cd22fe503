/*
 * Byte codes for service capability levels 0 to 3, with getName turning a code into a printable
 * label for dumps.
 */
package com.Tms.Messages;

public class TMSServiceCapabilities {

    public static final byte Limited = 0;
    public static final byte Internal = 1;
    public static final byte External = 2;
    public static final byte Full = 3;

    /**
     * The private constructor leaves only the static members in use.
     */
    private TMSServiceCapabilities() {
    }
	
	public static String getName(byte tmsServiceCapabilities)
	{
		if(tmsServiceCapabilities == TMSServiceCapabilities.Limited)
		{
			return "TMSServiceCapabilities.Limited";
		}
		if(tmsServiceCapabilities == TMSServiceCapabilities.Internal)
		{
			return "TMSServiceCapabilities.Internal";
		}
		if(tmsServiceCapabilities == TMSServiceCapabilities.External)
		{
			return "TMSServiceCapabilities.External";
		}
		if(tmsServiceCapabilities == TMSServiceCapabilities.Full)
		{
			return "TMSServiceCapabilities.Full";
		}
		// Codes outside 0 to 3 keep their number, so 5 prints as "TMSServiceCapabilities:5".
		return "TMSServiceCapabilities:" + tmsServiceCapabilities;
	}
}
