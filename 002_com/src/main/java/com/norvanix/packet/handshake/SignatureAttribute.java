/*
 * Byte-array attribute that carries the signature under the signature type index.
 */
package com.norvanix.packet.handshake;

import com.norvanix.packet.BytesAttribute;

import org.jboss.netty.buffer.ChannelBuffer;

public class SignatureAttribute extends BytesAttribute {
    public SignatureAttribute(byte[] bytes) {
        super(bytes);
    }

    /**
     * length is the content byte count with the header already removed.
     */
    public SignatureAttribute(ChannelBuffer buffer, int length) {
        super(buffer, length);
    }

    @Override
    public int getType() {
        return HandshakeAttributeType.signature.ordinal();
    }
}
