/*
 * Byte codes for the message type field, with getName giving a label for logs and dumps.
 */
package com.Tms;

public class TMSMessageTypes {
    public final static byte TMSSimpleText = 0;
    public final static byte TMSContact = 1;

    /**
     * Codes between the named ones have no constant here.
     */
    public final static byte TMSServiceAvailability = 16;
    public final static byte TMSAcknowledgement = 31;

    private TMSMessageTypes() {
    }
	
	public static String getName(byte tmsMessageTypes)
	{
		if(tmsMessageTypes == TMSMessageTypes.TMSServiceAvailability)
		{
			return "TMSServiceAvailability";
		}
		if(tmsMessageTypes == TMSMessageTypes.TMSAcknowledgement)
		{
			return "TMSAcknowledgement";
		}
		if(tmsMessageTypes == TMSMessageTypes.TMSSimpleText)
		{
			return "TMSSimpleText";
		}
		if(tmsMessageTypes == TMSMessageTypes.TMSContact)
		{
			return "TMSContact";
		}
		// Values without a constant, such as 2, print as "TMSMessageTypes:2".
		return "TMSMessageTypes:"+ tmsMessageTypes;
	}
}
