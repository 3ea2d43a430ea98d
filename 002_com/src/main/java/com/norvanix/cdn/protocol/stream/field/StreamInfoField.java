package com.norvanix.cdn.protocol.stream.field;

import com.norvanix.stats.attribute.InfoAttribute;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * Stream event field, written and read as the stream statistics attribute {@link InfoAttribute}.
 */
public class StreamInfoField extends InfoAttribute {
    public StreamInfoField(String val) {
        super(val);
    }

    /**
     * Read side: len bytes of text are taken from buf, as framed on the wire.
     */
    public StreamInfoField(ChannelBuffer buf, int len) {
        super(buf, len);
    }
}
