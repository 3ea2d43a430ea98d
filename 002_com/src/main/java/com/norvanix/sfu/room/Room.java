/*
 * Contract for a conference room that admits sessions behind an optional pin, relays track,
 * quality, chat and membership events between them, and reports their streams; create returns a
 * RoomImpl.
 */
package com.norvanix.sfu.room;

import com.norvanix.routing.logging.LogProvider;
import com.norvanix.routing.session.Session;
import com.norvanix.rtsp.exception.RtspException;
import com.norvanix.sfu.model.StreamList;

public interface Room {

    static Room create(String name, String pin) {
        return new RoomImpl(name, pin);
    }

    void join(Session session, String pin) throws RtspException;

    void leave(Session session);

    void changeQuality(Session session, String trackId, String mid, String tid);

    void kick(String sessionId);

    void close();

    void sendMessage(Session session, String message);

    LogProvider getLogProvider();

    StreamList getState();
}
