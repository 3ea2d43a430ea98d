package com.norvanix.cdn.protocol.stream.field;

import com.norvanix.stats.attribute.TypeAttribute;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * Stream event field, written and read as the stream statistics attribute {@link TypeAttribute}.
 */
public class StreamTypeField extends TypeAttribute {
    public StreamTypeField(String val) {
        super(val);
    }

    /**
     * Read side: len bytes of text are taken from buf, as framed on the wire.
     */
    public StreamTypeField(ChannelBuffer buf, int len) {
        super(buf, len);
    }
}
