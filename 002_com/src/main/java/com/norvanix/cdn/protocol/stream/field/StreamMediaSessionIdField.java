package com.norvanix.cdn.protocol.stream.field;

import com.norvanix.stats.attribute.MediaSessionIdAttribute;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * Stream event field, written and read as the stream statistics attribute {@link MediaSessionIdAttribute}.
 */
public class StreamMediaSessionIdField extends MediaSessionIdAttribute {
    public StreamMediaSessionIdField(String val) {
        super(val);
    }

    /**
     * Read side: len bytes of text are taken from buf, as framed on the wire.
     */
    public StreamMediaSessionIdField(ChannelBuffer buf, int len) {
        super(buf, len);
    }
}
