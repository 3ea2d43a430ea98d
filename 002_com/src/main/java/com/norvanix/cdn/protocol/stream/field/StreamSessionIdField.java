package com.norvanix.cdn.protocol.stream.field;

import com.norvanix.stats.attribute.SessionIdAttribute;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * Stream event field, written and read as the stream statistics attribute {@link SessionIdAttribute}.
 */
public class StreamSessionIdField extends SessionIdAttribute {
    public StreamSessionIdField(String val) {
        super(val);
    }

    /**
     * Read side: len bytes of text are taken from buf, as framed on the wire.
     */
    public StreamSessionIdField(ChannelBuffer buf, int len) {
        super(buf, len);
    }
}
