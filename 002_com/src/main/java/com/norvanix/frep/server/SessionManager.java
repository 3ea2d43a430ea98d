/*
 * Tracks one session per server channel and runs as a background thread that closes sessions it
 * judges idle. Handlers create and remove sessions when channels open and close, look them up by
 * channel, and call authorize with the handshake, which recomputes the client's signature from the
 * shared auth key. A lock-guarded running flag ties shutdown together: setRunning(false) closes
 * every session, makes addSession close newcomers, and ends the check loop after its current
 * sleep. The config set here is pushed to every live session.
 */
package com.norvanix.frep.server;

import com.norvanix.database.DatabaseManager;
import com.norvanix.packet.Attribute;
import com.norvanix.packet.handshake.HandshakeAttributeType;
import com.norvanix.packet.handshake.HandshakePacket;
import com.norvanix.packet.handshake.HostnameAttribute;
import com.norvanix.packet.handshake.NodeIdAttribute;
import com.norvanix.packet.handshake.SignatureAttribute;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.util.internal.ConcurrentHashMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Netty client sessions manager
 */
class SessionManager extends Thread {
    private static final Logger log = LoggerFactory.getLogger(SessionManager.class);

    /**
     * Sleep between checks in run, in ms.
     */
    private final int checkIntervalMillis;
    /**
     * A session whose last activity is at least this many ms old is closed.
     */
    private final int sessionTimeoutMillis;
    private final Map<Channel, ClientSession> sessions = new ConcurrentHashMap<>();
    /**
     * One instance is shared by all authorize calls, and those calls are synchronized. If SHA-256
     * is unavailable it stays null, and authorize then returns false through its caught exception.
     */
    private MessageDigest digest;
    private String authKey;
    private DatabaseManager config;

    /**
     * Guards only the running flag; the session map is concurrent and needs no lock for single
     * puts and gets.
     */
    private final Object lock = new Object();
    private boolean running = true;

    public SessionManager(int checkIntervalMillis, int sessionTimeoutMillis, String authKey, DatabaseManager config) {
        this.checkIntervalMillis = checkIntervalMillis;
        this.sessionTimeoutMillis = sessionTimeoutMillis;
        this.authKey = authKey;
        this.config = config;

        try {
            this.digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            log.error("Failed to get message digest, authorization won't work");
        }

        // The check loop begins as soon as the object is built, after the fields above are set.
        start();
    }

    public void setAuthKey(String authKey) {
        this.authKey = authKey;
    }

    public ClientSession createSession(Channel channel) {
        ClientSession session = new ClientSession(channel, config);
        addSession(session);
        return session;
    }

    /**
     * When stopped, the session is closed rather than stored, so ServerHandler finds no session
     * for that channel.
     */
    public void addSession(ClientSession session) {
        synchronized (lock) {
            if (!running) {
                session.close();
                return;
            }
        }
        sessions.put(session.getChannel(), session);

        if (log.isDebugEnabled()) {
            log.debug("Added client for channel " + session.getChannel());
        }
    }

    public ClientSession removeSession(Channel channel) {
        // Returns null for an unknown channel. A session removed here is not closed.
        ClientSession removed = sessions.remove(channel);

        if (log.isDebugEnabled()) {
            log.debug("Remove client: " + removed);
        }
        return removed;
    }

    /**
     * Returns a copy, so callers can iterate while sessions come and go. The lock on the map only
     * excludes other blocks that lock it; puts and removes do not take it.
     */
    public Collection<ClientSession> getSessions() {
        synchronized (sessions) {
            return new HashSet<>(sessions.values());
        }
    }

    public ClientSession getSession(Channel channel) {
        return sessions.get(channel);
    }

    /**
     * A linear scan comparing each remote address toString. The first match wins, and null means
     * none matched.
     */
    public ClientSession getSessionByAddress(String address) {
        for (ClientSession session : sessions.values()) {
            if (session.getAddress().equals(address)) {
                return session;
            }
        }
        return null;
    }

    /**
     * Returns false and leaves the flag unchanged when node id, hostname or signature is absent,
     * or when any step throws. Otherwise the flag is set to the result. Attributes are matched by
     * the ordinal of their type, and a repeated type keeps its last value.
     */
    public synchronized boolean authorize(ClientSession session, HandshakePacket packet) {
        try {
            String nodeId = null;
            String hostname = null;
            byte[] signature = null;
            for (Attribute attribute : packet.getAttributes()) {
                if (attribute.getType() == HandshakeAttributeType.nodeId.ordinal()) {
                    nodeId = ((NodeIdAttribute) attribute).getValue();
                } else if (attribute.getType() == HandshakeAttributeType.hostname.ordinal()) {
                    hostname = ((HostnameAttribute) attribute).getValue();
                } else if (attribute.getType() == HandshakeAttributeType.signature.ordinal()) {
                    signature = ((SignatureAttribute) attribute).getValue();
                }
            }
            if (nodeId == null || hostname == null || signature == null) {
                return false;
            }

            // The byte order node id, hostname, key must match the client's order with its token,
            // or no signature can match.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bos.write(nodeId.getBytes(StandardCharsets.UTF_8));
            bos.write(hostname.getBytes(StandardCharsets.UTF_8));
            bos.write(authKey.getBytes(StandardCharsets.UTF_8));
            bos.close();
            digest.reset();
            byte[] digestValue = digest.digest(bos.toByteArray());
            // Compares the lengths and every byte, so a signature of another length fails.
            boolean authorized = MessageDigest.isEqual(digestValue, signature);

            session.setAuthorized(authorized);

            return authorized;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Once running is false it stays false, and any later call returns at once. Each call while
     * running closes every current session, even a call that keeps running true.
     */
    public void setRunning(boolean value) {
        synchronized (lock) {
            if (!running) {
                return;
            }
            running = value;

            for (ClientSession session : sessions.values()) {
                session.close();
            }
        }
    }

    /**
     * Only a config not equal to the current one is applied, and then to every live session as
     * well as to new ones.
     */
    public synchronized void setConfig(DatabaseManager config) {
        if (!this.config.equals(config)) {
            this.config = config;
            synchronized (sessions) {
                for (ClientSession session : sessions.values()) {
                    session.setConfig(config);
                }
            }
        }
    }

    /**
     * Each pass waits, copies the sessions, keeps those whose age is at least the timeout and
     * closes them. Closing fires channelClosed, which removes the session.
     */
    @Override
    public void run() {
        Thread.currentThread().setName("Sessions");

        List<ClientSession> clientsToCheck = new ArrayList<>();
        boolean _running;

        synchronized (lock) {
            _running = running;
        }

        while (_running) {

            try {
                // An interrupt only cuts the sleep short and is logged; the loop goes on.
                Thread.sleep(checkIntervalMillis);
            } catch (InterruptedException e) {
                log.warn("Interrupted");
            }

            clientsToCheck.clear();
            synchronized (sessions) {
                clientsToCheck.addAll(sessions.values());
            }

            long now = System.currentTimeMillis();

            // leave only dead clients
            Iterator<ClientSession> it = clientsToCheck.iterator();
            while (it.hasNext()) {
                ClientSession session = it.next();
                long lastActivityTimestamp = session.getLastActivityMillis();

                // A value of -1 exempts a session. With the 10000 ms timeout, a session last
                // active at now-12000 is closed and one at now-3000 is kept. ClientSession reports
                // the current time, which gives an age of zero or less.
                if (lastActivityTimestamp == -1 || now - lastActivityTimestamp < sessionTimeoutMillis) {
                    // alive client, remove
                    it.remove();
                }
            }

            // shutdown de facto dead client
            if (clientsToCheck.size() > 0) {
                for (ClientSession session : clientsToCheck) {
                    try {
                        if (log.isDebugEnabled()) {
                            log.debug("Disconnect dead session " + session.getChannel());
                        }
                        session.close(); // Channel will be closed, channelClosed() fired
                    } catch (Throwable t) {
                        log.warn("Failed to disconnect session " + session);
                    }
                }
            }

            // The flag is read again only here, so after setRunning(false) the thread ends at most
            // one sleep and one pass later, about 10 s with FrepServer's settings.
            synchronized (lock) {
                _running = running;
            }
        }

    }
}
