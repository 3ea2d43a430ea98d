/*
 * CDN_EVENT packet. It is either built from a timestamp, node ids, a message name and a payload,
 * or parsed from a buffer by the CdnMessage constructor.
 */
package com.norvanix.packet.cdn;

import com.norvanix.packet.PacketType;
import com.norvanix.protocol.header.HeaderDateField;
import com.norvanix.protocol.header.HeaderDstNodeIdField;
import com.norvanix.protocol.header.HeaderMessageNameField;
import com.norvanix.protocol.header.HeaderPayloadField;
import com.norvanix.protocol.header.HeaderSrcNodeIdField;
import com.norvanix.protocol.header.HeaderTimestampField;

import org.jboss.netty.buffer.ChannelBuffer;

public class CdnEventPacket extends CdnMessage {
    public CdnEventPacket() {
        super(PacketType.CDN_EVENT);
    }

    /**
     * The same ts fills both the date and timestamp fields. payload.getBytes() uses the platform
     * default charset, not the fixed UTF-8 of StringAttribute.
     */
    public CdnEventPacket(long ts, String srcNodeId, String dstNodeId, String messageName, String payload) {
        super(PacketType.CDN_EVENT);
        addAttribute(new HeaderDateField(ts));
        addAttribute(new HeaderTimestampField(ts));
        addAttribute(new HeaderSrcNodeIdField(srcNodeId));
        addAttribute(new HeaderDstNodeIdField(dstNodeId));
        addAttribute(new HeaderMessageNameField(messageName));
        addAttribute(new HeaderPayloadField(payload.getBytes()));
    }

    /**
     * Expects decode to have read the type byte already, so the buffer starts at the two-byte
     * length.
     */
    public CdnEventPacket(ChannelBuffer buffer) {
        super(PacketType.CDN_EVENT, buffer);
    }
}
