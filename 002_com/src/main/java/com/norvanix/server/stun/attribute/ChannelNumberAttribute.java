/*
 * Encodes and decodes the eight-byte CHANNEL_NUMBER attribute: the header, a 16-bit channel number
 * and two reserved zero bytes.
 */
package com.norvanix.server.stun.attribute;

import com.norvanix.server.stun.StunAttribute;

import java.nio.ByteBuffer;

import org.jboss.netty.buffer.ChannelBuffer;

public class ChannelNumberAttribute extends StunAttribute {

    /**
     * Held as a char so values up to 0xFFFF stay unsigned when written and read.
     */
    private char channelNumber;

    public ChannelNumberAttribute() {
        super(CHANNEL_NUMBER);
    }

    public char getChannelNumber() {
        return channelNumber;
    }

    public void setChannelNumber(char channelNumber) {
        this.channelNumber = channelNumber;
    }

    @Override
    public ByteBuffer encode() {
        int attrLength = 8;

        ByteBuffer buf = ByteBuffer.allocate(attrLength);
        buf.putChar(this.getType());
        buf.putShort((short) 4);  //Note that the length is always set to 4 byte
        buf.putChar(channelNumber);
        buf.putShort((short) 0); //rffu

        buf.rewind();
        return buf;
    }

    @Override
    public StunAttribute decode(ChannelBuffer buf) {
        super.decode(buf);
        this.channelNumber = buf.readChar();
        // Discards the two reserved bytes so the buffer moves on to the next attribute.
        buf.readChar();
        return this;
    }
}
