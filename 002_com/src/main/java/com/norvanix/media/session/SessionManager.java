/*
 * Keeps every live media session in one process-wide registry keyed by session id, backed by a
 * ConcurrentHashMap so callers on many threads need no extra locking. Creating the singleton
 * starts a background auditor that, on a fixed interval, drops sessions still in NEW state past a
 * timeout. Lookups scan the map for published streams by exact name or by regular expression, and
 * the list and set getters return fresh snapshots. Only removeSession tells CdnService that a
 * published stream went away; auditor evictions and replacements through addSession do not.
 */
package com.norvanix.media.session;

import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.CdnService;
import com.norvanix.server.commons.rmi.data.impl.Stream;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionManager {
    private static final Logger log = LoggerFactory.getLogger("StreamingSessions");

    /**
     * Eager singleton, so the first use of this class also starts the auditor thread.
     */
    private static final SessionManager INSTANCE = new SessionManager();

    /** session id -> session */
    private final ConcurrentHashMap<String, MediaSession> sessions = new ConcurrentHashMap<String, MediaSession>();

    // Periodically removes sessions that stayed in NEW state longer than the configured timeout
    private final Thread auditor = new Thread(() -> {
        // Both settings are read once when the thread starts, so later changes take no effect.
        // With interval 60000 and timeout 300000, a session still NEW is removed on the first pass
        // after five minutes, that is between five and six minutes after creation.
        long sessionTimeout;
        long interval;

        interval = Settings.SESSIONS_AUDITOR_INTERVAL.getValue();
        sessionTimeout = Settings.SESSIONS_AUDITOR_SESSION_TIMEOUT.getValue();

        for (;;) {
            try {
                Thread.sleep(interval);
            } catch (InterruptedException e) {
                // Breaking out on interrupt is the loop's exit, after which the thread logs
                // Stopping and ends.
                break;
            }

            // One timestamp per pass, so every session is measured against the same instant; the
            // trace branch also uses it to time the pass.
            final long now = System.currentTimeMillis();
            if (log.isTraceEnabled()) {
                AtomicInteger counter = new AtomicInteger(0);

                // removeIf on the values view deletes straight from the map. All three branches
                // share the same condition and differ only in logging.
                sessions.values().removeIf(d -> {
                    boolean remove = (d.getState().equals(SessionState.NEW) && (now - d.getTimeCreated()) > sessionTimeout);

                    if (remove) {
                        log.trace("Going to remove session " + d.getId());
                        counter.incrementAndGet();
                    } else {
                        log.trace("Keeping session " + d);
                    }

                    return remove;
                });

                log.trace("Auditor: removed " + counter.get() + " sessions, left " + sessions.size() + ", operation took " + (System.currentTimeMillis() - now));
            } else if (log.isDebugEnabled()) {
                AtomicInteger counter = new AtomicInteger(0);
                sessions.values().removeIf(d -> {
                    boolean remove = (d.getState().equals(SessionState.NEW) && (now - d.getTimeCreated()) > sessionTimeout);
                    if (remove) {
                        counter.incrementAndGet();
                    }
                    return remove;
                });
                log.debug("Auditor: removed " + counter.get() + " sessions");
            } else {
                sessions.values().removeIf(d -> d.getState().equals(SessionState.NEW) && (now - d.getTimeCreated()) > sessionTimeout);
            }
        }
        log.info("Stopping");
    });

    private SessionManager() {
        // Keeps the default Thread-N name as a suffix behind the prefix.
        auditor.setName("StreamingSessionsAuditor-" + auditor.getName());
        auditor.start();
    }

    public static SessionManager getInstance() {
        return INSTANCE;
    }


    public MediaSession createSession(String id) {
        // putIfAbsent returns the previous value, so this gives null when the new session was
        // stored and the existing session when the id was taken, in which case the freshly built
        // one is dropped.
        return sessions.putIfAbsent(id, SessionFactory.createDefaultSession(id));
    }

    public MediaSession createSession(String id, boolean composite) {
        // Same null-on-success result; composite true stores a CompositeMediaSession.
        return sessions.putIfAbsent(id, SessionFactory.createSession(id, composite));
    }


    public void addSession(MediaSession session) {
        // Replaces any session already under this id.
        sessions.put(session.getId(), session);
    }

    public MediaSession removeSession(String id) {
        MediaSession ms = sessions.remove(id);

        // if the session stream is removed and stream is published
        if (ms != null && ms.getStream() != null && ms.getStream().isPublished()) {
            CdnService.getInstance().notifyStreamUnavailable(ms);
        }
        return ms;
    }

    public MediaSession findPublishedByStreamName(String streamName) {
        // With a parallelism threshold of 1 the search may run in parallel and returns whichever
        // matching session it finds first, so with two published streams of the same name either
        // may come back.
        return sessions.search(1, (s, d) -> {
            Stream s2 = d.getStream();
            if (s2 != null && streamName != null && s2.isPublished() && streamName.equals(s2.getName())) {
                return d;
            } else {
                return null;
            }
        });
    }

    public List<MediaSession> findByStreamNameMatching(String streamName) {
        List<MediaSession> result = Collections.synchronizedList(new ArrayList<MediaSession>());

        if (streamName != null) {
            // Calls may run in parallel, so the list is synchronized while it is filled from several threads.
            sessions.forEachEntry(1, d -> {
                Stream s2 = d.getValue().getStream();
                // matches treats streamName as a regular expression over the whole name, so cam.*
                // matches cam1 but cam alone does not.
                if (s2 != null && s2.isPublished() && s2.getName().matches(streamName)) {
                    result.add(d.getValue());
                }
            });
        }

        return result;
    }

    public List<Stream> getStreams() {
        List<Stream> streams = new ArrayList<>(sessions.size());

        // Keys are iterated and looked up separately, so a session removed in between yields null
        // and is skipped.
        for (String id : sessions.keySet()) {
            MediaSession ms = sessions.get(id);
            if (ms != null) {
                if (ms.getStream() != null) {
                    streams.add(ms.getStream());
                }
            }
        }
        return streams;
    }

    public List<MediaSession> getSessions() {
        List<MediaSession> streams = new ArrayList<>(sessions.size());
        for (String id : sessions.keySet()) {
            MediaSession ms = sessions.get(id);
            if (ms != null) {
                streams.add(ms);
            }
        }
        return streams;
    }

    public MediaSession getSession(String id) {
        return sessions.get(id);
    }


    /**
     * Sessions without a stream appear in neither this set nor the unpublished one.
     */
    public Set<String> getPublishedSessionIds() {
        Set<String> result = new HashSet<String>();

        for (String id : sessions.keySet()) {
            MediaSession s = sessions.get(id);
            if (s != null && s.getStream() != null && s.getStream().isPublished()) {
                result.add(id);
            }
        }
        return result;
    }

    public Set<String> getUnpublishedSessionIds() {
        Set<String> result = new HashSet<String>();

        for (String id : sessions.keySet()) {
            MediaSession s = sessions.get(id);
            if (s != null && s.getStream() != null && !s.getStream().isPublished()) {
                result.add(id);
            }
        }
        return result;
    }

    public String describeSessions() {
        String result = "";

        for (String id : sessions.keySet()) {
            MediaSession s = sessions.get(id);
            if (s != null) {
                // Sessions lacking a stream are listed as UNKNOWN and not published.
                String name = s.getStream() != null ? s.getStream().getName() : "UNKNOWN";
                boolean published = s.getStream() != null ? s.getStream().isPublished() : false;

                result +=
                        "id:" + s.getId() +
                                " name:" + name +
                                " published:" + published +
                                "\n";
            }
        }

        if (log.isDebugEnabled()) {
            log.debug("STREAMING SESSIONS:");
            log.debug(result);
        }
        return result;
    }

    /**
     * Under concurrent changes the size is only a momentary estimate.
     */
    public int getSessionCount() {
        return sessions.size();
    }
}
