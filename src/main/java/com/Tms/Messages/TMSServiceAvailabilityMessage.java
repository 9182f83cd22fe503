package com.Tms.Messages;

import com.Tms.TMSMessage;
import com.Tms.TMSMessageTypes;
import com.motorola.Messages.MessageParseException;
import com.motorola.Messages.SubHeader;

import java.net.InetAddress;

public class TMSServiceAvailabilityMessage extends TMSMessage {

    public TMSServiceAvailabilityMessage() {
        getFirstHeader().setType(TMSMessageTypes.TMSServiceAvailability);
        // acknowledgments are required for service availability
        getFirstHeader().setAcknowledgementRequired(true);
    }

    public TMSServiceAvailabilityMessage(byte[] bytes, InetAddress sender, InetAddress recipient) throws MessageParseException {
        super(bytes,sender,recipient);
    }

    /**
     * The device is kept in the low three bits of part2 of the first subheader. For example, 0x0B
     * & 7 = 3 (Full).
     */
    public byte getDevice() {
        if (getSubHeaders().size() == 0) {
            return 1; // defaults to TMSServiceCapabilities.Internal
        }
        // mask out the high bits to return the device field as (0)CBA
        return (byte)(getSubHeaders().get(0).getPart2() & 7);
    }

    public void setDevice(byte device) {
        if (getSubHeaders().size() == 0) {
            getSubHeaders().add(new SubHeader((byte) 0));
        }
        // mask out the high bits to set the device field as (0)CBA
        getSubHeaders().get(0).setPart2((byte) (device & 7));
    }

    @Override
    public String dump() {
        return super.dump()
                + "Device: " + TMSServiceCapabilities.getName( getDevice()) + "\n";
    }

    /**
     * This type carries no sequence number, so every request id is 0.
     */
    @Override
    public long getRequestId() {
        return 0;
    }
}
