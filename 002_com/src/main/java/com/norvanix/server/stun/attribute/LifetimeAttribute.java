/*
 * Encodes and decodes the eight-byte LIFETIME attribute, whose value is one 32-bit integer written
 * and read big-endian.
 */
package com.norvanix.server.stun.attribute;

import com.norvanix.server.stun.StunAttribute;

import java.nio.ByteBuffer;

import org.jboss.netty.buffer.ChannelBuffer;

public class LifetimeAttribute extends StunAttribute {

    private int lifetime;

    public int getLifetime() {
        return lifetime;
    }

    public void setLifetime(int lifetime) {
        this.lifetime = lifetime;
    }

    public LifetimeAttribute() {
        super(LIFETIME);
    }

    @Override
    public ByteBuffer encode() {
        int attrLength = 2 + 2 + 4;

        ByteBuffer buf = ByteBuffer.allocate(attrLength);
        buf.putChar(this.getType());
        buf.putShort((short) 4);
        buf.putInt(lifetime);

        buf.rewind();
        return buf;
    }

    @Override
    public StunAttribute decode(ChannelBuffer buf) {
        super.decode(buf);
        // Read as a signed int, so a value above 0x7FFFFFFF comes back negative.
        this.lifetime = buf.readInt();
        return this;
    }

    @Override
    public String toString() {
        // Appends the base text so the header length is shown as well.
        return "LifetimeAttribute{" +
                "lifetime=" + lifetime +
                "} " + super.toString();
    }
}
