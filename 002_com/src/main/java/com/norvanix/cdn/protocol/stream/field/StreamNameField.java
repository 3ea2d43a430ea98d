package com.norvanix.cdn.protocol.stream.field;

import com.norvanix.stats.attribute.NameAttribute;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * Stream event field, written and read as the stream statistics attribute {@link NameAttribute}.
 */
public class StreamNameField extends NameAttribute {
    public StreamNameField(String val) {
        super(val);
    }

    /**
     * Read side: len bytes of text are taken from buf, as framed on the wire.
     */
    public StreamNameField(ChannelBuffer buf, int len) {
        super(buf, len);
    }
}
