/*
 * Builds CONNECTION_STATUS_EVENT messages from a session id, status, info and duration, or decodes
 * one from a buffer through ConnectionStatusEventBase.
 */
package com.norvanix.protocol.connection;

import com.norvanix.cdn.protocol.EventType;

import org.jboss.netty.buffer.ChannelBuffer;

public class ConnectionStatusEvent extends ConnectionStatusEventBase {
    public ConnectionStatusEvent() {
        super(EventType.CONNECTION_STATUS_EVENT);
    }

    public ConnectionStatusEvent(String sessionId, String status,  String info, int duration) {
        super(EventType.CONNECTION_STATUS_EVENT);
        // Unlike ConnectEvent, this constructor adds no date field, though the decoder accepts
        // one.
        addField(new ConnectionSessionIdField(sessionId));
        addField(new ConnectionStatusField(status));
        addField(new ConnectionInfoField(info));
        addField(new ConnectionDurationField(duration));
    }

    public ConnectionStatusEvent(ChannelBuffer buf) {
        super(EventType.CONNECTION_STATUS_EVENT,  buf);
    }
}
