/*
 * Keeps a process-wide map from session id to published media session and tells the CDN service
 * when a stream becomes available or unavailable. The map is a synchronized map, so single calls
 * are atomic while every iteration locks the map itself. The query methods build new collections
 * or strings from the current sessions.
 */
package com.norvanix.media;

import com.norvanix.media.session.MediaSession;
import com.norvanix.server.CdnService;
import com.norvanix.server.commons.rmi.data.impl.Stream;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class PublishedSessions {
	
	private static Logger logger = LoggerFactory.getLogger(PublishedSessions.class);
	private final Map<String, MediaSession> sessions =
		Collections.synchronizedMap(
			new HashMap<String, MediaSession>());
	/**
	 * Created on first call to the synchronized getInstance and shared afterwards.
	 */
	private static PublishedSessions instance;
	
	private PublishedSessions() {
	}
	
	public synchronized static PublishedSessions getInstance() {
		if (instance == null) {
			instance = new PublishedSessions();
		}
		return instance;
	}
	
	public void addSession(MediaSession session) {
		if (logger.isDebugEnabled()) {
			logger.debug("add sessionId " + session.getId());
		}
		sessions.put(session.getId(), session);
		// The CDN is notified after the session is stored, so a lookup triggered by the
		// notification can already find it.
		CdnService.getInstance().notifyStreamAvailable(session);
	}
	
	public void removeSession(String sessionId) {
		if (logger.isDebugEnabled()) {
			logger.debug("remove sessionId " + sessionId);
		}
		// Unknown ids remove nothing and send no unavailable notification.
		MediaSession session = sessions.remove(sessionId);
		if (session != null) {
			CdnService.getInstance().notifyStreamUnavailable(session);
		}
	}

	/**
	 * Returns the first session whose stream has the given name, in the map's unspecified order,
	 * or null; name must not be null.
	 */
	public MediaSession findByStreamName(String name) {
		// lock the synchronized map while iterating over its values
		synchronized (sessions) {
			for (MediaSession session : sessions.values()) {
				if (name.equals(session.getStream().getName())) {
					return session;
				}
			}
		}
		return null;
	}

	public Set<String> getStreamNames() {
		Set<String> names = new HashSet<String>();
		// Names are collected into a set, so sessions sharing a stream name give one entry.
		synchronized (sessions) {
			for (MediaSession session : sessions.values()) {
				names.add(session.getStream().getName());
			}			
		}
		return names;
	}
	
	public List<Stream> getStreams() {
		synchronized (sessions) {
			List<Stream> l = new ArrayList<Stream>(sessions.size());
			for (MediaSession s : sessions.values()) {
				l.add(s.getStream());
			}
			return l;
		}
	}

	/**
	 * Builds one line per session in the form "id:<id> name:<stream name>".
	 */
	public String describeSessions() {
		String str = "";
		synchronized (sessions) {
			for (MediaSession s : sessions.values()) {
				str += "id:"+s.getId() + " name:" +s.getStream().getName() + "\n";
			}
		}
		if (logger.isDebugEnabled()) {
			logger.debug("PUBLISHED SESSIONS:");
			logger.debug(str);
		}
		return str;
	}
	
	public MediaSession getSession(String sessionId) {
		return sessions.get(sessionId);
	}
	
	public boolean hasSession(String sessionId) {
		return sessions.containsKey(sessionId);
	}
	
	/**
	 * Returns a copy taken under the map lock, so callers can iterate it while sessions change.
	 */
	public Set<String> getSessionIds() {
		synchronized (sessions) {
			return new HashSet<String>(sessions.keySet());			
		}
	}
}
