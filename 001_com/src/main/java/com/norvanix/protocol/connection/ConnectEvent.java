/*
 * Builds CONNECT messages that carry a date and a session id, or decodes one through
 * ConnectionStatusEventBase, which also accepts status, info and duration codes.
 */
package com.norvanix.protocol.connection;

import com.norvanix.cdn.protocol.EventType;

import org.jboss.netty.buffer.ChannelBuffer;

public class ConnectEvent extends ConnectionStatusEventBase {
    public ConnectEvent() {
        super(EventType.CONNECT);
    }

    public ConnectEvent(long date, String sessionId) {
        super(EventType.CONNECT);
        addField(new ConnectionDateField(date));
        addField(new ConnectionSessionIdField(sessionId));
    }

    public ConnectEvent(ChannelBuffer buf) {
        super(EventType.CONNECT,  buf);
    }
}
