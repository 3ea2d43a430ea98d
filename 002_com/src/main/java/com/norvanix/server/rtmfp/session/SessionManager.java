/*
 * Creates, looks up and periodically services every RTMFP session as a lazily built singleton.
 * Sessions live in a concurrent map keyed by ids from an atomic counter, and the constructor
 * starts two minimum-priority threads. processAction walks the map for either the keepalive action
 * or the flow-writer flush action. It removes each session it finds died, so disconnected sessions
 * disappear on that same pass or the next one. getSession hides sessions that died but have not
 * yet been removed.
 */
package com.norvanix.server.rtmfp.session;

import com.norvanix.server.rtmfp.RtmfpKeepAliveThread;
import com.norvanix.server.rtmfp.RtmfpManagerThread;
import com.norvanix.server.rtmfp.client.RtmfpClient;
import com.norvanix.util.Utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionManager implements SessionFactory {
    private static Logger logger = LoggerFactory.getLogger("Sessions");
    private static Logger raiseOrKeepAliveLogger = LoggerFactory.getLogger("raiseOrKeepAlive.Sessions");
    private static Logger keepAliveLogger = LoggerFactory.getLogger("keepalive.Sessions");


    private final Map<Integer, Session> sessions = new ConcurrentHashMap<Integer, Session>();
    private AtomicInteger sessionCounter = new AtomicInteger(0);
    private RtmfpManagerThread rtmfpThread = new RtmfpManagerThread();
    private RtmfpKeepAliveThread keepAliveManager;

    private static SessionManager instance;

    /**
     * Synchronized on the class, so concurrent first calls build a single instance and a single
     * pair of background threads.
     */
    public static synchronized SessionManager getInstance() {
        if (instance == null) {
            instance = new SessionManager();
        }
        return instance;
    }

    /**
     * Private, so instances come only from getInstance; creating the singleton starts both threads
     * as a side effect.
     */
    private SessionManager() {
        Utils.setThreadName("RTMFPManager", rtmfpThread);
        rtmfpThread.setPriority(Thread.MIN_PRIORITY);
        rtmfpThread.start();

        keepAliveManager = new RtmfpKeepAliveThread();
        Utils.setThreadName("KeepAliveManager", keepAliveManager);
        keepAliveManager.setPriority(Thread.MIN_PRIORITY);
        keepAliveManager.start();
    }

    @Override
    public Session createSession(int farId, byte[] decryptKey, byte[] encryptKey, RtmfpClient client) {
        validate();
        // incrementAndGet keeps ids unique across threads and makes the first id 1; the new
        // Session registers that id on the client.
        int sessionCount = sessionCounter.incrementAndGet();
        Session session = new Session(sessionCount, farId, decryptKey, encryptKey, client);
        sessions.put(sessionCount, session);
        logger.info("createSession " + sessionCount);
        if (logger.isDebugEnabled()) {
            logger.debug("sessions count " + sessions.size());
            logger.debug("sessions: " + sessions);
        }
        return session;
    }

    private void validate() {
    }

    public Session getSession(int id) {
        Session session = sessions.get(id);
        // A died session stays in the map until a processAction pass reaches it, so this check
        // hides it in the meantime.
        if (session != null && !session.died) {
            return session;
        }
        return null;
    }

    public Map<Integer, Session> getSessions() {
        return sessions;
    }

    /**
     * Action codes for processAction; any other value is only logged, though the died check still
     * runs for each session.
     */
    private static int KEEP_ALIVE_ACTION = 1;
    private static int RAISE_ACTION = 2;

    public void raiseSessions() throws InterruptedException {
        processAction(RAISE_ACTION);
    }

    public void sendKeepAlive() throws InterruptedException {
        if (keepAliveLogger.isDebugEnabled()) {
            keepAliveLogger.debug("keepalive sessions count " + sessions.size());
            keepAliveLogger.debug("keepalive sessions: " + sessions);
        }
        processAction(KEEP_ALIVE_ACTION);
    }

    public void processAction(int action) throws InterruptedException {
        if (raiseOrKeepAliveLogger.isTraceEnabled()) {
            raiseOrKeepAliveLogger.trace(action == KEEP_ALIVE_ACTION ? "KEEP_ALIVE" : "RAISE");
            raiseOrKeepAliveLogger.trace("sessions count " + sessions.size());
            raiseOrKeepAliveLogger.trace("sessions: " + sessions);
        }

        // ConcurrentHashMap iteration tolerates the removal below and concurrent createSession
        // calls; a session added during the walk may or may not be visited.
        for (Map.Entry<Integer, Session> sessionEntry : sessions.entrySet()) {
            Session session = sessionEntry.getValue();
            if (action == KEEP_ALIVE_ACTION) {
                session.keepAlive();
            } else if (action == (RAISE_ACTION)) {
                session.updateFlowWriters();
            } else {
                raiseOrKeepAliveLogger.error("Unknown action: " + action);
            }

            if (raiseOrKeepAliveLogger.isTraceEnabled()) {
                raiseOrKeepAliveLogger.trace("check if session died id: " + session.getSessionId() + " died: " + session.isDied());
            }

            if (session.isDied()) {
                raiseOrKeepAliveLogger.info("Session has died an will be removed key: " + sessionEntry.getKey());
                sessions.remove(sessionEntry.getKey());
                raiseOrKeepAliveLogger.info("sessions count " + sessions.size());
                raiseOrKeepAliveLogger.info("sessions: " + sessions);
            }
        }
    }

    /**
     * Each session becomes died through disconnect but stays in the map; removal happens only on a
     * later processAction pass.
     */
    public void shutdown() {
        logger.info("shutdown");
        for (Session session : sessions.values()) {
            session.disconnect("Disconnected by server shutdown");
        }
    }
}
