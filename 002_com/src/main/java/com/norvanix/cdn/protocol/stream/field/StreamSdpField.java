package com.norvanix.cdn.protocol.stream.field;

import com.norvanix.stats.attribute.SdpAttribute;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * Stream event field holding a peer SDP, written and read as {@link SdpAttribute}; the flag is the
 * SDP's index in the event.
 */
public class StreamSdpField extends SdpAttribute {
    /**
     * index tells apart several SDPs in one event, so each SDP needs its own index.
     */
    public StreamSdpField(byte[] val, short index) {
        super(val, index);
    }

    public StreamSdpField(ChannelBuffer buf, int len) {
        super(buf, len);
    }
}
