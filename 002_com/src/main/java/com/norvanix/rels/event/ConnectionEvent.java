/*
 * Reusable row for the ConnectionEvent insert, filled by set, bound into a batch by bindTo and
 * cleared by reset before it goes back to the pool.
 */
package com.norvanix.rels.event;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class ConnectionEvent implements Event {

    private long timestamp;
    private String sessionId;
    private ConnectionState state;
    private Object payload;

    public void set(long timestamp, String sessionId, ConnectionState state, Object payload) {
        this.timestamp = timestamp;
        this.sessionId = sessionId;
        this.state = state;
        this.payload = payload;
    }

    @Override
    public EventType getEventType() {
        return EventType.CONNECTION;
    }

    @Override
    public void bindTo(PreparedStatement statement) throws SQLException {
        statement.setLong(1, timestamp);
        statement.setString(2, ip);
        statement.setString(3, sessionId);
        // Column 4 holds the ConnectionState ordinal: CONNECTED is 0 and DISCONNECTED is 1.
        statement.setInt(4, state.ordinal());
        statement.setString(5, payload.toString());
        statement.addBatch();
    }

    /**
     * Drops its references so a pooled event holds no payload.
     */
    @Override
    public void reset() {
        set(-1L, null, null, null);
    }
}
