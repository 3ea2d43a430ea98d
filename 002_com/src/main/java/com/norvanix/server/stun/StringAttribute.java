/*
 * Encodes and decodes STUN attributes whose value is ASCII text, padding the value to a four-byte
 * boundary; subclasses such as NonceAttribute only supply the type code.
 */
package com.norvanix.server.stun;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * StringAttribute objects represent username, password etc.
 */
public abstract class StringAttribute extends StunAttribute {

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    private String text;

    public StringAttribute(char type) {
        super(type);
    }

    public StringAttribute(char type, String text) {
        super(type);
        this.setText(text);
    }

    /**
     * Text must be set first. The header length is the character count, which equals the byte
     * count for ASCII text; for example, 5 characters give padding 3 and a 12-byte buffer.
     */
    public ByteBuffer encode() {
        int valueLength = this.text.length();

        int mod = valueLength % 4;
        int padding = (4 - mod) % 4;

        int attrLength = 2 + 2 + valueLength + padding;

        // padding bytes stay zero from allocation
        ByteBuffer buf = ByteBuffer.allocate(attrLength);
        buf.putChar(this.getType());
        buf.putShort((short) valueLength); //Note that the size of the character string in bytes.
        buf.put(this.text.getBytes(Charset.forName("ASCII")));
        buf.rewind();
        return buf;
    }

    @Override
    public StunAttribute decode(ChannelBuffer buf) {
        super.decode(buf);
        // Reads exactly the header length, then skips the padding after it so the buffer sits at
        // the next attribute; for example, length 6 skips 2 bytes.
        byte[] textBytes = new byte[this.length];
        buf.readBytes(textBytes);
        this.text = new String(textBytes, Charset.forName("ASCII"));
        int valueLength = textBytes.length;
        int mod = valueLength % 4;
        int padding = (4 - mod) % 4;
        buf.skipBytes(padding);
        return this;
    }

    @Override
    public String toString() {
        return this.getClass().getName() + " text: " + this.text;
    }
}
