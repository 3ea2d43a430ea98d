/*
 * Builds CDN_EVENT messages either from values the caller supplies or by decoding a buffer through
 * CdnEventBase, which parses the fields.
 */
package com.norvanix.protocol.cdn;

import com.norvanix.cdn.protocol.EventType;
import com.norvanix.protocol.header.HeaderDateField;
import com.norvanix.protocol.header.HeaderDstNodeIdField;
import com.norvanix.protocol.header.HeaderMessageNameField;
import com.norvanix.protocol.header.HeaderTimestampField;
import com.norvanix.protocol.cdn.field.PayloadField;
import com.norvanix.protocol.cdn.field.SrcNodeIdField;

import org.jboss.netty.buffer.ChannelBuffer;

public class CdnEvent extends CdnEventBase {
    public CdnEvent() {
        super(EventType.CDN_EVENT);
    }

    public CdnEvent(long ts, String srcNodeId,String dstNodeId, String messageName, String payload) {
        super(EventType.CDN_EVENT);
        // The same ts value feeds both the date header field and the timestamp header field.
        addField( new HeaderDateField(ts));
        addField(new HeaderTimestampField(ts));
        addField(new SrcNodeIdField(srcNodeId));
        addField(new HeaderDstNodeIdField(dstNodeId));
        addField(new HeaderMessageNameField(messageName));
        // The payload string is encoded with the platform default charset, and a null payload
        // throws NullPointerException here.
        addField(new PayloadField(payload.getBytes()));
    }

    public CdnEvent(ChannelBuffer buf) {
        super(EventType.CDN_EVENT,  buf);
    }
}
