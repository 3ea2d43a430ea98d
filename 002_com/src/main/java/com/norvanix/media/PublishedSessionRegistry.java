/*
 * Keeps a process-wide map from media session id to published media session and tells the CDN
 * service when a session is added or removed. Callers get the one shared registry through
 * getInstance and then register, remove or look up sessions by id or by stream name. The map is a
 * synchronized map, so single calls lock on their own, while each method that walks its values
 * holds the map's lock for the whole loop.
 */
package com.norvanix.media;

import com.norvanix.media.session.MediaSession;
import com.norvanix.server.CdnService;
import com.norvanix.server.commons.rmi.data.impl.Stream;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registry for media sessions
 */
@Deprecated
public class PublishedSessionRegistry {

    private static Logger logger = LoggerFactory.getLogger(PublishedSessionRegistry.class);

    //key - MediaSession ID
    private final Map<String, MediaSession> sessions = java.util.Collections.synchronizedMap(new HashMap<String,MediaSession>());

    private static PublishedSessionRegistry instance;

    private PublishedSessionRegistry()
    {

    }

    /**
     * Creates the registry lazily on first call; the method-level lock makes sure concurrent first
     * callers get the same instance.
     */
    public static synchronized PublishedSessionRegistry getInstance(){
        if (instance == null)
            instance = new PublishedSessionRegistry();
        return instance;
    }

    public void addSession(MediaSession session) {
        if (logger.isDebugEnabled())
            logger.debug("add sessionId " + session.getId());
        // A second session with the same id replaces the first in the map; the CDN is notified
        // about the new session either way.
        sessions.put(session.getId(), session);
        CdnService.getInstance().notifyStreamAvailable(session);
    }

    public void removeSession(String sessionId) {
        if (logger.isDebugEnabled())
            logger.debug("remove sessionId " + sessionId);

        MediaSession session = sessions.remove(sessionId);
        // The CDN is told only when a session was actually stored under that id, so removing an
        // unknown id does nothing beyond logging.
        if (session != null) {
            CdnService.getInstance().notifyStreamUnavailable(session);
        }
    }

    public MediaSession findSessionByStreamName(String _name) {
        // Iterating a synchronized map's views requires holding the map's lock; returns the first
        // session whose stream name matches, in hash order, or null.
        synchronized (sessions) {
            Iterator<MediaSession> it = sessions.values().iterator();
            while (it.hasNext()) {
                MediaSession item = it.next();
                if (_name.equals(item.getStream().getName()))
                    return item;
            }
            return null;
        }
    }

    public Set<String> getPublishedStreamNames() {
        // Collected into a set, so two sessions publishing the same stream name yield one entry.
        Set<String> streams = new HashSet<String>();
        synchronized (sessions) {
            for (MediaSession s : sessions.values()) {
                streams.add(s.getStream().getName());
            }
        }
        return streams;
    }

    public List<Stream> getPublishedStreams() {
        List<Stream> streams;
        synchronized (sessions) {
            streams = new ArrayList<Stream>(sessions.size());
            for (MediaSession s : sessions.values()) {
                streams.add(s.getStream());
            }
        }

        return streams;
    }

    public String describePublishedSessions() {
        String result = "";
        synchronized (sessions) {
            for (MediaSession item : sessions.values()) {
                result += "id:" + item.getId() + " name:" + item.getStream().getName() + "\n";
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug("PUBLISHED SESSIONS:");
            logger.debug(result);
        }
        return result;
    }

    public MediaSession getSession(String id)
    {
        return sessions.get(id);
    }

    public boolean hasSession(String id) {
        return sessions.containsKey(id);
    }

    public Set<String> getSessionIds() {
        synchronized (sessions) {
            return new HashSet<String>(sessions.keySet());
        }
    }

}
