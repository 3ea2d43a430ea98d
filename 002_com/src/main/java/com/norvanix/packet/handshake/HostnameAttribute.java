/*
 * String attribute tagged with the hostname type index, built from text, UTF-8 bytes or a buffer.
 */
package com.norvanix.packet.handshake;

import java.nio.charset.StandardCharsets;

import org.jboss.netty.buffer.ChannelBuffer;

import com.norvanix.packet.StringAttribute;

public class HostnameAttribute extends StringAttribute {
    public HostnameAttribute(String hostname) {
        super(hostname);
    }

    public HostnameAttribute(byte[] hostnameBytes) {
        // The implicit super() first leaves an empty value, and setValue then replaces it with the
        // bytes decoded as UTF-8.
        setValue(new String(hostnameBytes, StandardCharsets.UTF_8));
    }

    public HostnameAttribute(ChannelBuffer buffer, int length) {
        super(buffer, length);
    }

    @Override
    public int getType() {
        // This ordinal is the type byte written before the hostname.
        return HandshakeAttributeType.hostname.ordinal();
    }
}
