/*
 * Acknowledgement message that keeps its success state and a two-byte sequence number in header
 * fields rather than in a payload. Success is the inverse of the first header's
 * acknowledgement-required flag. The low sequence byte is part 2 of the first subheader and the
 * extension byte is part 1 of the second. Getters return 0 when a subheader is absent, and setters
 * add zero subheaders as needed.
 */
package com.Tms.Messages;

import com.Tms.TMSMessage;
import com.Tms.TMSMessageTypes;
import com.motorola.Messages.MessageParseException;
import com.motorola.Messages.SubHeader;

import java.net.InetAddress;

public class TMSAcknowledgementMessage extends TMSMessage {
    public TMSAcknowledgementMessage() {
        getFirstHeader().setType(TMSMessageTypes.TMSAcknowledgement);
    }

    public TMSAcknowledgementMessage(byte[] bytes,InetAddress sender, InetAddress recipient) throws MessageParseException {
        super(bytes,sender,recipient);
    }

    @Override
    public long getRequestId() {
        short id = getSequenceNumber();
        if (getSequenceNumberExt() != 0) {
            // The extension is the high byte: sequence 5 with extension 2 gives 5 | 512 = 517, and
            // the compound OR narrows the int back to short.
            id |= getSequenceNumberExt() << 8;
        }
        return id;
    }

    public boolean isSuccess() {
        return !getFirstHeader().isAcknowledgementRequired();
    }

    public void setSuccess(final boolean success) {
        getFirstHeader().setAcknowledgementRequired(!success);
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
        // Setting only the extension still creates the first subheader, with sequence number 0.
        while (getSubHeaders().size() < 2) {
            getSubHeaders().add(new SubHeader((byte) 0));
        }
        getSubHeaders().get(1).setPart1(sequenceNumberExt);
    }


    @Override
    public String dump() {
        return super.dump()
                + "Success: " + isSuccess() + "\n"
                + "Sequence Number: " + getSequenceNumber() + "\n"
                + "Sequence Number Ext: " + getSequenceNumberExt() + "\n";
    }

    @Override
    public boolean isAcknowledgementRequired() {
        return false;
    }
}
