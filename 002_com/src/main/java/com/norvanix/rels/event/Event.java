/*
 * The shape shared by queued events: a type for dispatch, binding into a batch, and clearing for
 * reuse.
 */
package com.norvanix.rels.event;

import com.norvanix.sdk.setting.Settings;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public interface Event {

    /**
     * As an interface field it is static and final, read once and bound as column 2 of every
     * insert.
     */
    String ip = Settings.IP.getValue();

    EventType getEventType();

    void bindTo(PreparedStatement statement) throws SQLException;

    void reset();

}
