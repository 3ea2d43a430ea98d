/*
 * Each pass reloads the interval and app key list from Settings. It then walks unpublished
 * (subscribe) sessions and published sessions from SessionManager. For each session whose client
 * app key is listed and whose stream is playing or publishing, it marks the stream "Keep Alive"
 * and stamps it with the client's app key and id. It then sends an asynchronous
 * StreamKeepAliveEvent through ManagerApiConnection. If that callback reports an error,
 * terminateStream hands the stream to a SessionTerminator thread. The terminatingStreams list,
 * guarded by lock, lets only one terminator at a time handle a given stream.
 */
package com.norvanix.server.session;

import com.norvanix.media.session.MediaSession;
import com.norvanix.media.session.SessionManager;
import com.norvanix.media.session.SessionType;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.client.IClient;
import com.norvanix.server.client.MediaWCSClient;
import com.norvanix.server.commons.rmi.data.impl.Stream;
import com.norvanix.server.commons.rmi.data.impl.StreamStatus;
import com.norvanix.server.rmi.ManagerApiConnection;
import com.norvanix.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service check media session statuses.
 * Look for terminated sessions and send keep alive message
 */
public class SessionKeepAlive extends Thread {

    private static final Logger log = LoggerFactory.getLogger("SessionsKeepAlive");

    /**
     * Created on the first getInstance call; the constructor also starts the thread.
     */
    private static SessionKeepAlive instance;

    /** Keep alive test period */
    private long keepAliveInterval;
    /** App keys to verify sessions */
    private Collection<String> appKeys;

    /**
     * Guards the check-then-add in terminateStream; the synchronized list alone would not make
     * contains followed by add atomic.
     */
    private final Object lock = new Object();

    /**
     * Streams with a running terminator, matched through the list's contains, so equal Stream
     * objects count as the same stream.
     */
    private List<Stream> terminatingStreams;

    /**
     * Task start on thread creation
     */
    private SessionKeepAlive() {
        Utils.setThreadName("SessionsKeepAliveThread", this);
        terminatingStreams = Collections.synchronizedList(new ArrayList<Stream>());
        // Starting here means obtaining the instance is enough to begin the keep-alive passes.
        start();
    }

    /**
     * Get instance of service
     *
     * @return SessionKeepAlive instance
     */
    public static synchronized SessionKeepAlive getInstance() {
        if (instance == null) {
            instance = new SessionKeepAlive();
        }
        return instance;
    }

    @Override
    public void run() {
        while (true) {
            try {
                // Settings are read at the start of every pass, so changes take effect on the next
                // pass. If loading fails on the first pass, the interval is still the field
                // default 0 and the sleep below does not wait.
                loadSettings();

                walkSubscribers();

                walkPublishers();
            } catch (Exception e) {
                log.error("Got exception!", e);
            } catch (Throwable t) {
                // Catching Throwable as well keeps an Error in one pass from ending the thread.
                log.error("Got throwable!", t);
            }
            try {
                // The sleep follows the work, so the first pass runs right after start.
                sleep(keepAliveInterval);
            } catch (InterruptedException e) {
                // An interrupt is only logged and the loop continues with the next pass.
                log.error("Thread interrupted " + e.getMessage());
            }
        }
    }

    /**
     * Look for subscribers to notify
     */
    private void walkSubscribers() {
        Set<String> streamIds = SessionManager.getInstance().getUnpublishedSessionIds();
        if (log.isDebugEnabled()) {
            log.debug("walkThroughSubscribers: " + streamIds);
        }
        long start = System.currentTimeMillis();
        // A null or empty id set skips the walk and only the timing is logged.
        if (streamIds != null && !streamIds.isEmpty()) {
            for (String sessionId : streamIds) {
                long sessionStart = System.currentTimeMillis();
                // Each session has its own try so one failing session, for example a client that
                // is not a MediaWCSClient, does not stop the walk.
                try {
                final MediaSession session = SessionManager.getInstance().getSession(sessionId);

                if (session != null) {
                    IClient client = session.getMediaClient().getWCSClient().getClient();
                    if (client != null) {
                        //appKey to keep alive
                        if (isKeepAliveAppKey(client.getAppKey())) {
                            // The cast assumes the session's WCS client is a MediaWCSClient; the
                            // subscribe stream is looked up by the session id.
                            Stream stream = ((MediaWCSClient)session.getMediaClient().getWCSClient()).getSubscribeStreamById(sessionId);
                            if (stream != null && stream.isPlayingStatus()) {
                                if (log.isDebugEnabled()) {
                                    log.debug("Sending keep alive request for subscribe stream: " + stream);
                                }

                                //set stream info for request
                                stream.setInfo("Keep Alive");
                                //set request headers from stream
                                client.injectRestContext(stream);

                                // The request is asynchronous, so the callback may run after this
                                // walk has moved on. Only an error triggers termination, and the
                                // result is ignored.
                                ManagerApiConnection.instance().queryApiAsyncThenDo(client.getRestClientConfig(),
                                    "StreamKeepAliveEvent", stream, true, (result,e) -> {
                                        if (e != null) {
                                            terminateStream((MediaWCSClient)session.getMediaClient().getWCSClient(), stream, SessionType.SUBSCRIBE, "Terminated by keep-alive");
                                        }
                                    });
                            } else {
                                // The status is read only for the warning below.
                                StreamStatus status = stream != null ? stream.getStatus() : null;
                                if (((MediaWCSClient)session.getMediaClient().getWCSClient()).isReleased()) {
                                    // A stream that is not playing on a released client has its
                                    // session removed and stopped; otherwise the session is only
                                    // logged and checked again next pass.
                                    SessionManager.getInstance().removeSession(sessionId).stop();
                                    log.warn("Stop media session " + sessionId + " for released client " + client);
                                } else {
                                    log.warn("Failed to find subscribe stream with id " + sessionId + ", stream status " + status + ", client " + client.getClientId());
                                }
                            }
                        }
                    }
                }
                } catch (Exception e) {
                    log.error("Failed to check session " + sessionId, e);
                }
                if (log.isDebugEnabled()) {
                    log.debug("Session " + sessionId + " handled in " + (System.currentTimeMillis() - sessionStart) + " ms");
                }
            }
        }
        if (log.isDebugEnabled()) {
            long ms = System.currentTimeMillis() - start;
            log.debug("Walk through subscribers ended in " + ms + " ms");
        }
    }

    /**
     * Look for publishers keys to notify
     */
    private void walkPublishers() {
        // Published session ids are walked with the same steps as subscribers but check the
        // publish stream.
        Set<String> streamIds = SessionManager.getInstance().getPublishedSessionIds();
        if (log.isDebugEnabled()) {
            log.debug("walkThroughPublishers: " + streamIds);
        }
        long start = System.currentTimeMillis();
        if (streamIds != null && !streamIds.isEmpty()) {
            for (String sessionId : streamIds) {
                long sessionStart = System.currentTimeMillis();
                try {
                final MediaSession session = SessionManager.getInstance().getSession(sessionId);

                if (session != null) {
                    IClient client = session.getMediaClient().getWCSClient().getClient();
                    if (client != null) {
                        if (isKeepAliveAppKey(client.getAppKey())) {
                            Stream stream = ((MediaWCSClient)session.getMediaClient().getWCSClient()).getPublishStreamById(sessionId);
                            // Publishers need publishing status rather than playing status for a
                            // keep-alive to be sent.
                            if (stream != null && stream.isPublishingStatus()) {
                                if (log.isDebugEnabled()) {
                                    log.debug("Sending keep alive request for publish stream: " + stream);
                                }
                                //set stream info for request
                                stream.setInfo("Keep Alive");
                                //set request headers from stream
                                client.injectRestContext(stream);

                                ManagerApiConnection.instance().queryApiAsyncThenDo(client.getRestClientConfig(),
                                    "StreamKeepAliveEvent", stream, true, (result, e) -> {
                                        if (e != null) {
                                            terminateStream((MediaWCSClient) session.getMediaClient().getWCSClient(), stream, SessionType.PUBLISH, "Terminated by keep-alive");
                                        }
                                    });

                            } else {
                                // Unlike the subscriber walk, a missing or non-publishing stream
                                // is only logged, and its session is left in place.
                                log.warn("Failed to find publish stream with id " + sessionId);
                            }
                        }
                    }
                }
                } catch (Exception e) {
                    log.error("Failed to check session " + sessionId, e);
                }
                if (log.isDebugEnabled()) {
                    log.debug("Session " + sessionId + " handled in " + (System.currentTimeMillis() - sessionStart) + " ms");
                }
            }
        }
        if (log.isDebugEnabled()) {
            long ms = System.currentTimeMillis() - start;
            log.debug("Walk through publishers ended in " + ms + " ms");
        }
    }

    /**
     * Tests appKey for keeping alive
     * @param appKey application key
     * @return true if application we should keep alive
     */
    private boolean isKeepAliveAppKey(String appKey) {
        // The match is exact against the comma-split entries, which are not trimmed: "app1,app2"
        // gives ["app1","app2"], but "app1, app2" gives " app2".
        return appKeys.contains(appKey);
    }

    /**
     Load actual settings on the fly
     */
    private void loadSettings() {
        keepAliveInterval = Settings.STREAMING_SESSIONS_KEEP_ALIVE_INTERVAL.getValue().longValue();
        appKeys = Arrays.asList(Settings.STREAMING_SESSIONS_KEEP_ALIVE_APP_KEYS.getValue().split(","));

    }


    /**
     * The contains check and add happen under lock, while thread creation and start happen outside
     * it. A second keep-alive failure for the same stream is therefore refused with an error log
     * until the first terminator reports back.
     */
    private void terminateStream(MediaWCSClient client, Stream stream, SessionType streamType, String info) {
        synchronized (lock) {
            if (terminatingStreams.contains(stream)) {
                log.error("Stream already has a terminator task, " + stream);
                return;
            }
            terminatingStreams.add(stream);
        }
        // Both listener methods remove the stream, so after either outcome a later keep-alive
        // failure can start a new terminator.
        SessionTerminator terminator = new SessionTerminator(client, stream, info, streamType, new SessionTerminationListener() {
            @Override
            public void sessionTerminated(Stream stream) {
                synchronized (lock) {
                    terminatingStreams.remove(stream);
                }
            }

            @Override
            public void sessionTerminationFailed(Stream stream) {
                synchronized (lock) {
                    terminatingStreams.remove(stream);
                }
            }
        });
        Utils.setThreadName("SessionKeepAliveTerminationThread", terminator);
        // Termination runs on its own thread, so the keep-alive callback that called
        // terminateStream does not wait for it.
        terminator.start();
    }

}
