/*
 * Process-wide map from session id to MediaSession, with lookups, a copied id set and views built
 * from each session's stream. The map is concurrent. getStreams and describeSessions also lock the
 * map object, which only keeps those two methods from running at the same time; it does not block
 * puts or removes.
 */
package com.norvanix.media;

import com.norvanix.media.session.MediaSession;
import com.norvanix.server.commons.rmi.data.impl.Stream;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * SessionRegistry class holds references to registered sessions.
 * - call addSession() when new session is created
 * - call getSession() for about sessions
 * - call hasSession() if only need to check that session is exist
 * - call removeSession() when session is destroyed
 * 
 *
 */
@Deprecated
public class SessionRegistry {

    private static Logger LOG = LoggerFactory.getLogger(SessionRegistry.class);

    // <sessionId, session>
    private Map<String, MediaSession> sessions = new ConcurrentHashMap<String, MediaSession>();
    private static SessionRegistry instance;

    private SessionRegistry() {
    }

    public static synchronized SessionRegistry getInstance() {
        if (instance == null)
            instance = new SessionRegistry();
        return instance;
    }

    public void addSession(MediaSession session) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("add sessionId " + session.getId());
        }
        // A session whose id is already present replaces the earlier one.
        sessions.put(session.getId(), session);
    }

    public MediaSession removeSession(String sessionId) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("remove sessionId " + sessionId);
        }
        // Returns the removed session, or null when no session has that id.
        return sessions.remove(sessionId);
    }

    public MediaSession getSession(String sessionId) {
        return sessions.get(sessionId);
    }

    public Set<String> getSessionIds() {
        // Returns a copy, so later registry changes do not show in it.
        return new HashSet<String>(sessions.keySet());
    }
    
    public List<Stream> getStreams() {
        synchronized (sessions) {
            List<Stream> streams = new ArrayList<Stream>(sessions.size());
            for (MediaSession session : sessions.values()) {
                streams.add(session.getStream());
            }
            return streams;
        }
    }

    public boolean hasSession(String sessionId) {
        return sessions.containsKey(sessionId);
    }
    
    public String describeSessions() {
        String ret = "";
        synchronized (sessions) {
            for (MediaSession session : sessions.values()) {
                // One line per session in the form "id:<id> name:<stream name>", built by string
                // concatenation.
                ret += "id:" + session.getId() + " " + "name:" + session.getStream().getName() + "\n";
            }
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("SUBSCRIBED SESSIONS:");
            LOG.debug(ret);
        }
        return ret;
    }
}
