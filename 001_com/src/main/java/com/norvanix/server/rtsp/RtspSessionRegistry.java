/*
 * Keeps every RTSP session keyed by its Netty channel, in a lazily created singleton that is also
 * a thread started on first getInstance. Every 5 seconds the thread shuts down non-persistent
 * sessions idle for twice SESSION_TIMEOUT_SEC and collects sessions already closed. It then
 * removes all collected sessions and closes their channels. The map is a synchronized map, and
 * every iteration over it takes the map's own lock, because its views are not guarded on their
 * own.
 */
package com.norvanix.server.rtsp;

import com.norvanix.util.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jboss.netty.channel.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RTSP sessions manager
 */
public class RtspSessionRegistry extends Thread {
    private static final Logger log = LoggerFactory.getLogger("RtspSessions");
    /**
     * Created on first getInstance under the class lock, which also starts the sweep thread.
     */
    private static RtspSessionRegistry instance;

    /**
     * Keyed by channel, so a session that changes connection must be re-keyed through moveSession.
     */
    private final Map<Channel, RtspSession> sessions;

    /**
     * Advertised to clients in the Session header; the sweep waits twice this long, 120 000 ms.
     */
    public static final int SESSION_TIMEOUT_SEC = 60;


    private RtspSessionRegistry() {
        this.sessions = Collections.synchronizedMap(new HashMap<Channel, RtspSession>());
        Utils.setThreadName("RtspSessionsKeepaliveThread", this);
        start();
    }

    public synchronized static RtspSessionRegistry getInstance() {
        if (instance == null) instance = new RtspSessionRegistry();
        return instance;
    }

    @Override
    public void run() {
        try {
            List<Channel> purgedChannels = new ArrayList<Channel>();
            while (true) {
                // The thread sleeps outside the lock, so other threads can add and look up
                // sessions between sweeps.
                sleep(5000);
                synchronized (sessions) {
                    long now = System.currentTimeMillis();
                    for (RtspSession session : sessions.values()) {
                        // For example, lastActivity 10 000 and now 130 000 give exactly 120 000,
                        // so the session is closed. Persistent sessions skip the timeout but are
                        // still collected once closed.
                        if (!session.isPersistent() && (now - session.getLastActivity() >= SESSION_TIMEOUT_SEC * 2 * 1000)) {
                            log.info("Closing session, id:" + session.getClientId());
                            session.shutdown();
                            // Channels are collected and removed only after the loop, because
                            // removing from the map while iterating values() throws
                            // ConcurrentModificationException.
                            purgedChannels.add(session.getChannel());
                        } else if (session.isClosed()) {
                            log.info("Found closed session id:" + session.getClientId());
                            purgedChannels.add(session.getChannel());
                        }
                    }
                    for (Channel channel : purgedChannels) {
                        // removeSession takes the same lock again, which is allowed because Java
                        // monitors are reentrant.
                        removeSession(channel);
                        channel.close();
                    }
                    purgedChannels.clear();
                }
            }
        } catch (InterruptedException e) {
            log.error("RtspSessionsKeepaliveThread interrupted!, possible rtsp sessions leak");
        }
    }

    /**
     * put replaces any session already stored under the same channel. The debug dump holds the
     * lock only while it reads.
     */
    public void addSession(RtspSession session) {
        if (log.isDebugEnabled()) {
            StringBuilder b = new StringBuilder();
            b.append("Before add\n");
            int sessionCounter = 0;
            synchronized (sessions) {
                for (RtspSession s : sessions.values()) {
                    sessionCounter++;
                    Channel c = s.getChannel();
                    b.append("Channel: " + c + "; isOpen: " + c.isOpen() + "; Session " + sessionCounter + ": " + s + "\n" );
                }
            }
            log.debug(b.toString());
        }
        sessions.put(session.getChannel(), session);
        if (log.isDebugEnabled()) {
            log.debug("Added session for channel " + session.getChannel());
        }
    }

    private RtspSession removeSession(Channel channel) {
        if (log.isDebugEnabled()) {
            StringBuilder b = new StringBuilder();
            b.append("Before remove\n");
            int sessionCounter = 0;
            synchronized (sessions) {
                for (RtspSession s : sessions.values()) {
                    sessionCounter++;
                    Channel c = s.getChannel();
                    b.append("Channel: " + c + "; isOpen: " + c.isOpen() + "; session " + sessionCounter + ": " + s + "\n" );
                }
            }
            if (log.isDebugEnabled()) {
                log.debug("Current channels: " + b.toString());
                log.debug("Remove session for channel " + channel);
            }
        }
        RtspSession session = sessions.remove(channel);
        if (log.isDebugEnabled()) {
            log.debug("Remove and close session: " + session);
        }
        return session;
    }

    /**
     * Returns a snapshot that callers can iterate without holding the lock.
     */
    public Collection<RtspSession> getSessions() {
        Collection<RtspSession> copy;
        synchronized (sessions) {
            copy = new HashSet<RtspSession>(sessions.values());
        }
        return copy;
    }

    public RtspSession getSession(Channel channel) {
        return sessions.get(channel);
    }

    /**
     * Scans linearly and returns the first session whose clientId matches, or null.
     */
    public RtspSession getSessionByClientId(String clientId) {
        RtspSession session = null;
        synchronized (sessions) {
            for (RtspSession value : sessions.values()) {
                if (value.getClientId().equals(clientId)) {
                    session = value;
                    break;
                }
            }
        }
        return session;
    }

    /**
     * Removal, channel update and reinsertion happen under one lock, so no other thread sees the
     * session missing from both keys. An unknown old channel is ignored.
     */
    public void moveSession(Channel oldChannel, Channel newChannel) {
        synchronized (sessions) {
            RtspSession session = getSession(oldChannel);
            if (session != null) {
                sessions.remove(oldChannel);
                session.setChannel(newChannel);
                sessions.put(newChannel, session);
            }
        }
    }

    /**
     * Each entry is shut down, has its channel closed and is removed through the iterator, which
     * is the only removal that iteration permits.
     */
    public void closeAll() {
        synchronized (sessions) {
            for (Iterator<Map.Entry<Channel, RtspSession>> iterator = sessions.entrySet().iterator(); iterator.hasNext(); ) {
                Map.Entry<Channel, RtspSession> entry = iterator.next();
                entry.getValue().shutdown();
                entry.getKey().close();
                iterator.remove();
            }
        }
    }
}
