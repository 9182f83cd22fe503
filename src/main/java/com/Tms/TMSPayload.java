/*
 * Holds message text and converts it to and from UTF-16LE bytes, the byte form of a
 * TMSSimpleTextMessage payload.
 */
package com.Tms;

import java.nio.charset.Charset;
import java.util.Arrays;

public class TMSPayload {

    private static final Charset CHARSET_UTF_16LE = Charset.forName("UTF-16LE");
    private String m_text;

    public TMSPayload() {
        m_text = "";
    }
	
	public TMSPayload(byte[] bytes, int position) {
        // Decodes from position to the end: 10 bytes read from position 4 give 6 bytes, which is 3
        // characters.
        m_text = new String(Arrays.copyOfRange(bytes, position,bytes.length),CHARSET_UTF_16LE);
    }

    public String getText() {
        return m_text;
    }

    public void setText(final String text) {
        this.m_text = text;
    }

    public byte[] render() {
        return CHARSET_UTF_16LE.encode(m_text).array();
    }


}
