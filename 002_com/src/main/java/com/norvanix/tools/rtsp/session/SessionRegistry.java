/*
 * Keeps one process-wide map from channel to stream session, created on the first getInstance call
 * under the class lock. Each map call is synchronized on its own, and adding a session for a
 * channel already present replaces the earlier one.
 */
package com.norvanix.tools.rtsp.session;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jboss.netty.channel.Channel;

public class SessionRegistry {
	
	private static SessionRegistry instance;
	private Map<Channel, StreamSession> sessions;
	
	public static synchronized SessionRegistry getInstance() {
		if (instance == null) {
			instance = new SessionRegistry();
		}
		return instance;
	}
	
	private SessionRegistry() {
		sessions = Collections.synchronizedMap(new HashMap<>());
	}
	
	public StreamSession getSession(Channel channel) {
		return sessions.get(channel);
	}
	
	public void addSession(StreamSession session) {
		sessions.put(session.getChannel(), session);
	}
	
	public void removeSession(Channel channel) {
		sessions.remove(channel);
	}
}
