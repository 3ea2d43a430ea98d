/*
 * Reusable row for the CDNEvent insert: set fills it, bindTo adds it to a batch and reset clears
 * it before pooling.
 */
package com.norvanix.rels.event;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class CdnEvent implements Event {

    private long timestamp;
    private String sessionId;
    private CdnEventType type;
    private Object payload;

    public void set(long timestamp, String sessionId, CdnEventType type, Object payload) {
        this.timestamp = timestamp;
        this.sessionId = sessionId;
        this.type = type;
        this.payload = payload;
    }

    @Override
    public EventType getEventType() {
        return EventType.CDN;
    }

    @Override
    public void bindTo(PreparedStatement statement) throws SQLException {
        statement.setLong(1, timestamp);
        statement.setString(2, ip);
        statement.setString(3, sessionId);
        // Stores the ordinal, so the stored number depends on the order of the CdnEventType
        // constants.
        statement.setInt(4, type.ordinal());
        statement.setString(5, payload.toString());
        statement.addBatch();
    }

    /**
     * Drops its references so a pooled event does not keep its payload alive; timestamp becomes
     * -1.
     */
    @Override
    public void reset() {
        set(-1L, null, null, null);
    }
}
