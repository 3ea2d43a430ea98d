/*
 * Reusable row for the StreamEvent insert: set fills all six fields, bindTo adds a seven-value
 * batch row with the shared ip second, and reset clears it for the pool.
 */
package com.norvanix.rels.event;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class StreamEvent implements Event {

    private long timestamp;
    private String sessionId;
    private String mediaSessionId;
    private String streamName;
    private SessionState sessionState;
    private Object payload;

    public void set(long timestamp, String sessionId, String mediaSessionId, String streamName,
                    SessionState state, Object payload) {
        this.timestamp = timestamp;
        this.sessionId = sessionId;
        this.mediaSessionId = mediaSessionId;
        this.streamName = streamName;
        this.sessionState = state;
        this.payload = payload;
    }

    @Override
    public EventType getEventType() {
        return EventType.STREAM;
    }

    @Override
    public void bindTo(PreparedStatement statement) throws SQLException {
        statement.setLong(1, timestamp);
        statement.setString(2, ip);
        statement.setString(3, sessionId);
        statement.setString(4, mediaSessionId);
        statement.setString(5, streamName);
        // Stored as the SessionState ordinal, so reordering that enum's constants changes the
        // stored values.
        statement.setInt(6, sessionState.ordinal());
        // The payload is written as its toString text.
        statement.setString(7, payload.toString());
        statement.addBatch();
    }

    /**
     * Drops its references so a pooled event keeps no stream data or payload alive.
     */
    @Override
    public void reset() {
        set(-1L, null, null, null, null, null);
    }
}
