/*
 * Thread-safe map from a connection's channel to its client session; lookups and removals go by
 * channel.
 */
package com.norvanix.server.ws.client;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.jboss.netty.channel.Channel;

/**
 * Client sessions by the channel they are connected on.
 */
class SessionRegistry {

	private final ConcurrentMap<Channel, ClientSession> sessions;

	SessionRegistry(int capacity, int concurrencyLevel) {
		sessions = new ConcurrentHashMap<>(capacity, 0.75f, concurrencyLevel);
	}

	void addSession(ClientSession session) {
		Channel channel = session.getChannel();
		// A session without a channel is not stored; a second session on the same channel replaces
		// the first.
		if (channel != null) {
			sessions.put(channel, session);
		}
	}

	ClientSession findSession(Channel channel) {
		return sessions.get(channel);
	}

	ClientSession removeSession(Channel channel) {
		return sessions.remove(channel);
	}
}
