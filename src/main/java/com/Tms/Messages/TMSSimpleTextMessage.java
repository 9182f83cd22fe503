/*
 * Plain text message in which header fields carry the type, flags, sequence numbers and an
 * encoding byte, while a TMSPayload carries the text. Subheader 0 part 2 is the low sequence byte,
 * subheader 1 part 1 is the extension byte and part 2 is the encoding. Getters return 0 when the
 * subheader is missing, and setters first pad the list with zero subheaders. The text accessors
 * read the payload and create it lazily, and dump lists every field after the base dump.
 */
package com.Tms.Messages;

import com.Tms.TMSMessage;
import com.Tms.TMSMessageTypes;
import com.Tms.TMSPayload;
import com.motorola.Messages.MessageParseException;
import com.motorola.Messages.SubHeader;

import java.net.InetAddress;

public class TMSSimpleTextMessage extends TMSMessage {

    public TMSSimpleTextMessage() {
        getFirstHeader().setType(TMSMessageTypes.TMSSimpleText);
        getFirstHeader().setReservedFlag(true);
		
        // Setting the encoding pads the list to two subheaders, so a new message already has
        // sequence number 0 and extension 0.
        setEncoding((byte) 4);
        setPayload(new TMSPayload());
    }

    public TMSSimpleTextMessage(byte[] bytes,InetAddress sender, InetAddress recipient) throws MessageParseException {
        super(bytes,sender,recipient);
    }

    @Override
    public long getRequestId() {
        short id = getSequenceNumber();
        if (getSequenceNumberExt() != 0) {
            // The extension is the high byte: sequence 3 with extension 1 gives 3 | 256 = 259.
            id |= getSequenceNumberExt() << 8;
        }
        return id;
    }


    /**
     * Reads the flag through the base class, while the setter below writes the first header
     * directly; TMSDmrTextMessage overrides both.
     */
    public boolean isAcknowledgementRequired() {
        return super.isAcknowledgementRequired();
    }

    public void setAcknowledgementRequired(final boolean acknowledgementRequired) {
        getFirstHeader().setAcknowledgementRequired(acknowledgementRequired);
    }

    public byte getSequenceNumber() {
        if (getSubHeaders().size() == 0) {
            return 0;
        }
		return getSubHeaders().get(0).getPart2();
    }

    public void setSequenceNumber(final byte sequenceNumber) {
        if (getSubHeaders().size() == 0) {
            getSubHeaders().add(new SubHeader((byte) 0));
        }
        getSubHeaders().get(0).setPart2(sequenceNumber);
    }

    public byte getSequenceNumberExt() {
        if (getSubHeaders().size() < 2) {
            return 0;
        }
		return getSubHeaders().get(1).getPart1();
    }

    public void setSequenceNumberExt(final byte sequenceNumberExt) {
        while (getSubHeaders().size() < 2) {
            getSubHeaders().add(new SubHeader((byte) 0));
        }
        getSubHeaders().get(1).setPart1(sequenceNumberExt);
    }

    public byte getEncoding() {
        if (getSubHeaders().size() < 2) {
            return 0;            
        }
		return getSubHeaders().get(1).getPart2();
    }

    public void setEncoding(final byte encoding) {
        while (getSubHeaders().size() < 2) {
            getSubHeaders().add(new SubHeader((byte) 0));
        }
        getSubHeaders().get(1).setPart2(encoding);
    }


    public String getMessageText() {
        if (getPayload() == null) {
            return "";
        }
        // The cast relies on the payload being a TMSPayload, and this class only ever installs
        // that type.
        return (((TMSPayload)getPayload()).getText());
    }

    public void setMessageText(String messageText) {
        if (getPayload() == null) {
            setPayload(new TMSPayload());
        }
        ((TMSPayload)getPayload()).setText(messageText);
    }

    /**
     * A plain text message is no file transfer; TransferFileSimpleMessage overrides this.
     */
    public boolean getIsTransferFile() {
        return false;
    }

    @Override
    protected boolean isAllowPayload() {
        return true;
    }

    @Override
    public String dump() {
        return super.dump()
                + "Sequence Number: " + getSequenceNumber() + "\n"
                + "Sequence Number Ext: " + getSequenceNumberExt() + "\n"
                + "Encoding: " + getEncoding() + "\n"
                + "Message Text: " + getMessageText() + "\n";
    }
}
