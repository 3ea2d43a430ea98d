/*
 * Keeps a process-wide map from session id to subscribed media session, backed by a
 * ConcurrentHashMap. Unlike the published registry it sends no CDN notifications; it only stores,
 * looks up, removes and describes sessions.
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
 * Места для subscriberов
 */
@Deprecated
public class SubscribedSessions {

	private static Logger logger = LoggerFactory.getLogger(SubscribedSessions.class);
	private  Map<String, MediaSession> sessions = new ConcurrentHashMap<String, MediaSession>();
	/**
	 * Created on first call to the synchronized getInstance and shared afterwards.
	 */
	private static SubscribedSessions instance;

	private SubscribedSessions() {
	}

	public synchronized static SubscribedSessions getInstance() {
		if (instance == null) {
			instance = new SubscribedSessions();
		}
		return instance;
	}

	public void addSession(MediaSession session) {
		if (logger.isDebugEnabled()) {
			logger.debug("add sessionId " + session.getId());
		}
		sessions.put(session.getId(), session);
	}

	/**
	 * Returns the removed session, or null when the id was not registered.
	 */
	public MediaSession removeSession(String sessionId) {
		if (logger.isDebugEnabled()) {
			logger.debug("remove sessionId " + sessionId);
		}
		return sessions.remove(sessionId);
	}

	public MediaSession getSession(String sessionId) {
		return sessions.get(sessionId);
	}
	
	/**
	 * A copy, so later additions or removals do not change the returned set.
	 */
	public Set<String> getSessionIds() {
		return new HashSet<String>(sessions.keySet());
	}
	
	/**
	 * Collects each session's stream into a new list sized to the current session count.
	 */
	public List<Stream> getStreams() {
		synchronized (sessions) {
			List<Stream> l = new ArrayList<Stream>(sessions.size());
			for (MediaSession s : sessions.values()) {
				l.add(s.getStream());
			}		
			return l;
		}
	}

	public boolean hasSession(String sessionId) {
		return sessions.containsKey(sessionId);
	}
	
	/**
	 * Builds one line per session in the form "id:<id> name:<stream name>" and logs it at debug
	 * level.
	 */
	public String describeSessions() {
		String str = "";
		synchronized (sessions) {
			for (MediaSession s : sessions.values()) {
				str += "id:"+s.getId() + " name:" +s.getStream().getName() + "\n";
			}
		}
		if (logger.isDebugEnabled()) {
			logger.debug("SUBSCRIBED SESSIONS:");
			logger.debug(str);
		}			
		return str;
	}
}
