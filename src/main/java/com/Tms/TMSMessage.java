/*
 * Parses and renders the datagram layout shared by TMS message types: a two-byte big-endian
 * length, the first header byte, an address length byte, a UTF-16LE address, a chain of sub-header
 * bytes linked by extension flags, and an optional payload. createMessage reads the type from the
 * first header byte and picks the subclass whose constructor parses the rest. render rebuilds the
 * same layout and fills in the length last. Subclasses opt into payload parsing by overriding
 * isAllowPayload.
 */
package com.Tms;

import com.Tms.Messages.TMSAcknowledgementMessage;
import com.Tms.Messages.TMSServiceAvailabilityMessage;
import com.Tms.Messages.TMSSimpleTextMessage;
import com.Tms.Messages.TMSUnknownMessage;
import com.Garraria.Utils;
import com.motorola.Console;
import com.motorola.Messages.Header;
import com.motorola.Messages.MessageParseException;
import com.motorola.Messages.SubHeader;
import com.motorola.Messages.UDPMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class TMSMessage extends UDPMessage {

    private TMSFirstHead m_firstHead;
    private List<SubHeader> m_subHeaders;
    private String m_address = "";
    private TMSPayload m_payload;
    /**
     * Clients set this from the request id; -1 means it has not been set.
     */
    public int MessageID = -1;

    /**
     * Outgoing messages start with a zero first header byte and no sub-headers.
     */
    protected TMSMessage() {
        super();
        m_firstHead = new TMSFirstHead((byte) 0);
        m_subHeaders = new ArrayList<>();
    }

    public static TMSMessage createMessage(byte[] content, InetAddress senderAddress, InetAddress receiverAddress) throws MessageParseException {
        // At least three bytes are needed to reach the first header at index 2.
        if (content == null || content.length < 3) {
            throw new MessageParseException(new IllegalArgumentException("Message is too short"));
        }
        TMSFirstHead firstHead = new TMSFirstHead(content[2]);
        // Types outside the three handled cases become a TMSUnknownMessage rather than an error.
        switch (firstHead.getType()) {

            case TMSMessageTypes.TMSServiceAvailability:
                return new TMSServiceAvailabilityMessage(content, senderAddress, receiverAddress);
            case TMSMessageTypes.TMSAcknowledgement:
                return new TMSAcknowledgementMessage(content, senderAddress, receiverAddress);
            case TMSMessageTypes.TMSSimpleText:
                return new TMSSimpleTextMessage(content, senderAddress, receiverAddress);

        }
        return new TMSUnknownMessage(content, senderAddress, receiverAddress);
    }

    public TMSMessage(byte[] content, InetAddress senderAddress, InetAddress receiverAddress) throws MessageParseException {
        super(content, senderAddress, receiverAddress);
        try {
            // Read first header
            m_firstHead = new TMSFirstHead(content[2]);
            // Read address
            int idx;
            // The length byte is signed, so values of 0x80 and above read as negative and are
            // treated as no address. Example: a length of 4 reads bytes 4 to 7 as two UTF-16LE
            // characters, and sub-headers then start at index 8.
            int addrLength = content[3];
            if (addrLength > 0) {
                m_address = new String(Arrays.copyOfRange(content, 4, 4 + addrLength), Charset.forName("UTF-16LE"));
                idx = 4 + addrLength;
            } else {
                idx = 4;
            }
            // Read sub headers
            m_subHeaders = new ArrayList<>();
            Header header = m_firstHead;

            // Each header's extension flag means another sub-header byte follows; reading stops at
            // the first header without it.
            while (header.isExtentionsExists()) {
                header = new SubHeader(content[idx]);
                m_subHeaders.add((SubHeader) header);
                idx++;
            }

            // Read payload
            if (isAllowPayload())
                m_payload = new TMSPayload(content, idx);
        } catch (Exception e) {
            // Any failure, including reading past the end of content, surfaces as
            // MessageParseException.
            throw new MessageParseException(e);
        }
    }

    @Override
    public byte[] render() throws IOException {
        // Drops sub-headers whose byte is zero and sets the extension flag on every one but the
        // last. Walking backwards and re-reading the size at each step means that once a trailing
        // sub-header is removed, the new last one gets its flag cleared.
        for (int i = m_subHeaders.size() - 1; i >= 0; i--) {
            m_subHeaders.get(i).setExtentionsExists(i < (m_subHeaders.size() - 1));
            if (m_subHeaders.get(i).getData() == 0)
                m_subHeaders.remove(i);
        }
        // The first header's flag tells whether any sub-header follows.
        m_firstHead.setExtentionsExists(m_subHeaders.size() > 0);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // Two placeholder bytes, overwritten with the length once the full size is known.
        outputStream.write(0); // Zero, Zero. Phasel for length of message
        outputStream.write(0);
        outputStream.write(getFirstHeader().getData());
        Console.WriteLine("getFirstHeader :" + getFirstHeader().getData());
        Console.WriteLine("address =  :" + m_address);
        if (m_address != null && !m_address.equals("")) {
            byte[] addrBytes = Charset.forName("UTF-16LE").encode(m_address).array();
            // The address length is written as a single byte giving the count of encoded bytes.
            outputStream.write((byte) addrBytes.length);
            outputStream.write(addrBytes, 0, addrBytes.length);
            Console.WriteLine("Address :" + "[" + (byte) addrBytes.length + ";" + Utils.ConvertBytesToString(addrBytes) + "]");
        } else {
            outputStream.write(0);
        }
        int h = 0;
        for (SubHeader subHeader : m_subHeaders) {
            Console.WriteLine("(" + h + ")" + "SubHeader " + subHeader.getData());
            outputStream.write(subHeader.getData());
            h++;
        }
        // The payload is written whenever one is set, regardless of isAllowPayload.
        if (m_payload != null) {
            byte[] buffer = m_payload.render();
            outputStream.write(buffer, 0, buffer.length);
            Console.WriteLine("m_payload render = " + Utils.ConvertBytesToString(buffer));
        }
        byte[] result = outputStream.toByteArray();
        // The length excludes its own two bytes: a 14-byte result stores 12, as bytes 0x00 0x0C.
        short len = (short) (result.length - 2);
        Console.WriteLine("LENGTH = " + len);
        result[0] = (byte) ((len >> 8) & 0xff); // Put length of message
        result[1] = (byte) (len & 0xff);
        return result;
    }

    public TMSFirstHead getFirstHeader() {
        return m_firstHead;
    }

    public List<SubHeader> getSubHeaders() {
        return m_subHeaders;
    }

    public TMSPayload getPayload() {
        return m_payload;
    }

    public void setPayload(TMSPayload payload) {
        m_payload = payload;
    }

    public String getAddress() {
        return m_address;
    }

    public void setAddress(String address) {
        m_address = address;
    }

    /**
     * Base messages have no payload; subclasses return true to make the constructor parse one
     * after the sub-headers.
     */
    protected boolean isAllowPayload() {
        return false;
    }

    public boolean isAcknowledgementRequired() {

        return m_firstHead.isAcknowledgementRequired();
    }


    public boolean isSystem() {
        return m_firstHead.isSystem();
    }

    public byte getMessageType() {
        return m_firstHead.getType();
    }

    @Override
    public int getProtocol() {
        return 4;
    }

    @Override
    public String dump() {
        return super.dump() +
                "Address: " +
                getAddress() +
                "\n" +
                "AcknowledgementRequired: " +
                isAcknowledgementRequired() +
                "\n" +
                "System: " +
                isSystem() +
                "\n" +
                "MessageType: " +
                TMSMessageTypes.getName(getMessageType()) +
                "\n";
    }
}
