/*
 * Carries new buffer limits through the event queue, so EventBuffer.configure runs on the consumer
 * thread.
 */
package com.norvanix.rels.event;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class ConfigurationEvent implements Event {

    private final EventBuffer<?> buffer;
    private final int maxSize;
    private final long interval;

    public ConfigurationEvent(EventBuffer<?> buffer, int maxSize, long interval) {
        this.buffer = buffer;
        this.maxSize = maxSize;
        this.interval = interval;
    }

    /**
     * Changes only maxSize and interval; events already pending stay where they are.
     */
    public void apply() {
        buffer.configure(maxSize, interval);
    }

    @Override
    public EventType getEventType() {
        return EventType.CONFIGURATION;
    }

    /**
     * Never buffered or pooled, so there is nothing to bind or reset.
     */
    @Override
    public void bindTo(PreparedStatement statement) throws SQLException {
        // do nothing
    }

    @Override
    public void reset() {
        // do nothing
    }
}
