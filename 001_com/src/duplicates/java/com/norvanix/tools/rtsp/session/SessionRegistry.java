/*
 * Keeps one process-wide map from each Netty channel to its RtspClientSession; a synchronized
 * getInstance creates it lazily, so concurrent first calls share a single instance. A channel
 * holds at most one session: adding again for it replaces the old one, and lookups on unknown or
 * removed channels return null.
 */
package com.norvanix.tools.rtsp.session;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jboss.netty.channel.Channel;

public class SessionRegistry {

    private static SessionRegistry instance;

    private Map<Channel, RtspClientSession> sessions =
            Collections.synchronizedMap(new HashMap<Channel, RtspClientSession>());

    public static synchronized SessionRegistry getInstance() {
        if (instance == null) {
            instance = new SessionRegistry();
        }
        return instance;
    }

    private SessionRegistry() {
    }

    public RtspClientSession getSession(Channel ch) {
        return sessions.get(ch);
    }

    public void addSession(RtspClientSession session) {
        sessions.put(session.getChannel(), session);
    }

    public void removeSession(Channel channel) {
        sessions.remove(channel);
    }

}
