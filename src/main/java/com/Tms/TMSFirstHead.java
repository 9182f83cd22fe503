/*
 * Reads and writes flag bits and a five-bit type in the one-byte first header of a TMS message;
 * the byte lives in the Header base class and single bits are changed with masks.
 */
package com.Tms;

import com.motorola.Messages.Header;

public class TMSFirstHead extends Header {

    private static final byte C_ACK_MASK = 0b01000000;
    private static final byte C_RES_MASK = 0b00100000;
    private static final byte C_SYS_MASK = 0b00010000;
    /**
     * The type mask covers bits 0 to 4, which include the system bit, so for a system message
     * getType returns a value with 0x10 set.
     */
    private static final byte C_TYP_MASK = 0b00011111;

    public TMSFirstHead(byte head) {
        super(head);
    }

    public boolean isAcknowledgementRequired() {
        return ((getData() & C_ACK_MASK) == C_ACK_MASK);
    }

    public void setAcknowledgementRequired(boolean acknowledgementRequired) {
    	 if(acknowledgementRequired) {
	        setData((byte) (getData() | C_ACK_MASK));
    	 }
    	 else {
    		 setData((byte) (getData() & ~C_ACK_MASK));
    	 }
    }

    public boolean isReservedFlag() {
        return ((getData() & C_RES_MASK) == C_RES_MASK);
    }

    public void setReservedFlag(boolean reservedFlag) {
    	 if(reservedFlag) {
 	        setData((byte) (getData() | C_RES_MASK));
     	 }
     	 else {
     		 setData((byte) (getData() & ~C_RES_MASK));
     	 }
    }

    public boolean isSystem() {
        return ((getData() & C_SYS_MASK) == C_SYS_MASK);
    }

    public byte getType() {
        return (byte)(getData() & C_TYP_MASK);
    }

    /**
     * Clears the low five bits, then ORs in the masked type and leaves the higher flags: data 0x40
     * with type 0x25 gives 0x45.
     */
    public void setType(byte type) {
        setData((byte)(getData() & ~C_TYP_MASK));
        setData((byte)((type & C_TYP_MASK) | getData()));
    }
}
