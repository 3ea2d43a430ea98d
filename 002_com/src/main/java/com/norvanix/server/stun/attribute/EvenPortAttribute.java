/*
 * Encodes and decodes the eight-byte EVEN_PORT attribute: the header, one flags byte and three
 * zero bytes.
 */
package com.norvanix.server.stun.attribute;

import com.norvanix.server.stun.StunAttribute;

import java.nio.ByteBuffer;

import org.jboss.netty.buffer.ChannelBuffer;

public class EvenPortAttribute extends StunAttribute {

    private byte flags;

    public EvenPortAttribute() {
        super(EVEN_PORT);
    }


    @Override
    public ByteBuffer encode() {

        int attrLength = 8;

        ByteBuffer buf = ByteBuffer.allocate(attrLength);
        buf.putChar(this.getType());
        buf.putShort((short) 4);
        // Only the flags byte is written; the three bytes after it stay zero from allocation.
        buf.put(flags);

        buf.rewind();
        return buf;
    }

    @Override
    public StunAttribute decode(ChannelBuffer buf) {
        super.decode(buf);
        flags = buf.readByte();
        buf.skipBytes(3);
        return this;
    }
}
