/*
 * Callback contract for a session joining or leaving a room.
 */
package com.norvanix.sfu.room;

import com.norvanix.routing.session.Session;

public interface SessionListener {

    void onSessionJoined(Session session);

    void onSessionLeft(Session session);

}
