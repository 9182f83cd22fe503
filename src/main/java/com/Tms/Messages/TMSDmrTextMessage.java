/*
 * Text message whose whole byte array is UTF-16BE text. The byte constructor skips header parsing,
 * so the implicit super() gives it the simple-text type, encoding 4 and an empty payload before
 * the text is set. render emits only the encoded text.
 */
package com.Tms.Messages;

import com.motorola.Messages.MessageParseException;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.Charset;

public class TMSDmrTextMessage extends TMSSimpleTextMessage {
    private static final Charset CHARSET_UTF_16BE = Charset.forName("UTF-16BE");

    public TMSDmrTextMessage() {

    }

    public TMSDmrTextMessage(final byte[] bytes,InetAddress sender, InetAddress recipient) throws MessageParseException {
    	
	    setSender(sender);
        setRecipient(recipient);
        setMessageText( new String(bytes,CHARSET_UTF_16BE));
    }

    @Override
    public byte[] render() throws IOException {
        return CHARSET_UTF_16BE.encode(getMessageText()).array();
    }

    @Override
    public void setAcknowledgementRequired(final boolean acknowledgementRequired) {
        // always false.
    }

    @Override
    public boolean isAcknowledgementRequired() {
        return false;
    }

}
