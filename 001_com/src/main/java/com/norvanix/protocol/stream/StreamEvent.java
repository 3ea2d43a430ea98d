/*
 * Builds STREAM messages that carry a stream's date, session id, media provider, name, media
 * session id and type, or decodes one through StreamInfoBase.
 */
package com.norvanix.protocol.stream;

import com.norvanix.cdn.protocol.EventType;
import com.norvanix.cdn.protocol.stream.field.StreamDateField;
import com.norvanix.cdn.protocol.stream.field.StreamMediaProviderField;
import com.norvanix.cdn.protocol.stream.field.StreamMediaSessionIdField;
import com.norvanix.cdn.protocol.stream.field.StreamNameField;
import com.norvanix.cdn.protocol.stream.field.StreamSessionIdField;
import com.norvanix.cdn.protocol.stream.field.StreamTypeField;

import org.jboss.netty.buffer.ChannelBuffer;

public class StreamEvent extends StreamInfoBase {
    public StreamEvent() {
        super(EventType.STREAM);
    }

    public StreamEvent(long date, String sessionId, String mediaProvider,
                       String name, String mediaSessionId, String type) {
        super(EventType.STREAM);
        // Each constructor argument becomes exactly one field, and all six codes are among those
        // the StreamInfoBase decoder handles.
        addField(new StreamDateField(date));
        addField(new StreamSessionIdField(sessionId));
        addField(new StreamMediaProviderField(mediaProvider));
        addField(new StreamNameField(name));
        addField(new StreamMediaSessionIdField(mediaSessionId));
        addField(new StreamTypeField(type));
    }

    public StreamEvent(ChannelBuffer buf) {
        // Decoding can yield more fields than the value constructor adds, because StreamInfoBase
        // handles every StatField code in its switch.
        super(EventType.STREAM, buf);
    }
}
