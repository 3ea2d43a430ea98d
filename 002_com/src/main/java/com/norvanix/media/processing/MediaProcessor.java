/*
 * Runs per-session media processing that feeds mixers, either inline or on its own thread. Callers
 * push frames through enqueue. With threaded set, frames go into a bounded queue that a subclass
 * run() drains on the thread start() creates; otherwise processFrame runs on the caller's thread.
 * The running flag is written under lock and controls the lifetime. The mixer set is concurrent,
 * so mixers can be added or removed while frames are handed out. Queue length is also watched to
 * flag a degraded stream.
 */
package com.norvanix.media.processing;

import com.norvanix.cdn.profile.IComponentStreamProfile;
import com.norvanix.media.session.MediaStreamSession;
import com.norvanix.media.distributor3.SnapshotListener;
import com.norvanix.sdk.client.MediaClient;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.CdnService;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Processes audio or video frame. Stores frames in queue if queue processing used.
 * Attaches to the Mixer to provide it mixed results
 */
public abstract class MediaProcessor<T extends MediaStreamSession,P extends IComponentStreamProfile> implements Runnable {
    private final Logger logger = LoggerFactory.getLogger("MediaProcessor");
    /**
     * Read from settings once when the class loads and shared by every processor.
     */
    protected static final int queueSize = Settings.STREAMING_PROCESSOR_QUEUE_SIZE.getValue();
    protected static final int maxWaitingTime = Settings.STREAMING_PROCESSOR_QUEUE_MAX_WAITING_TIME.getValue();
    protected final Logger log;
    protected volatile boolean running = false;
    protected final Object lock = new Object();
    protected final BlockingQueue<Object> queue;
    protected final String sessionId;
    protected final MediaClient client;
    protected final boolean proxyDisabled;
    protected final boolean transcodingDisabled;
    /**
     * Stays -1 until a subclass records its first processed frame.
     */
    protected AtomicLong lastFrameTime = new AtomicLong(-1);
    protected boolean threaded;
    protected final boolean liveMode;
    protected T session;
    protected final Object sessionLock = new Object();
    protected Set<com.norvanix.media.mixer.Mixer> mixers = Sets.newConcurrentHashSet();
    /**
     * Degraded-state tracking, updated only by enqueue on the producer thread. degradedSince 0
     * means the queue is currently at or below the threshold.
     */
    private long degradedWindowMs;
    private long degradedThreshold;
    private boolean degraded;
    private long degradedSince;

    public MediaProcessor(String sessionId, MediaClient info, boolean threaded, boolean liveMode, Logger log) {
        this.sessionId = sessionId;
        this.client = info;
        this.threaded = threaded;
        this.liveMode = liveMode;
        this.log = log;
        queue = new ArrayBlockingQueue<>(queueSize);
        proxyDisabled = Settings.DISABLE_STREAMING_PROXY.getValue();
        transcodingDisabled = Settings.TRANSCODING_DISABLED.getValue();
        degradedThreshold = Settings.DEGRADED_STREAMS_THRESHOLD.getValue();
        degradedWindowMs = Settings.DEGRADED_STREAMS_WINDOW.getValue();
    }

    /**
     * Only clears the flag; a threaded run loop ends when it next checks running.
     */
    public void stop() {
        synchronized (this.lock) {
            this.running = false;
        }
    }

    /**
     * Returns false if the processor is already running. In threaded mode, a new max-priority
     * thread named by threadName() runs this object's run(). Otherwise only the flag is set, and
     * enqueue processes frames inline.
     */
    public boolean start() {
        synchronized (this.lock) {
            if (!this.running) {
                this.running = true;

                if (this.threaded) {
                    Thread t = new Thread(this);
                    t.setName(threadName());
                    t.setPriority(Thread.MAX_PRIORITY);
                    t.start();
                }

                return true;
            } else {
                return false;
            }
        }
    }

    public String getSessionId() {
        return sessionId;
    }

    /**
     * Updates video stream state
     */
    private void updateDegradedState() {
        // Example with threshold 50 and window 3000 ms: the first enqueue that sees 51 queued
        // frames starts the clock. degraded turns true once more than 3000 ms pass with the queue
        // still above 50. Any enqueue that sees 50 or fewer resets both.
        if (queue.size() > degradedThreshold) {
            if (degradedSince == 0) {
                degradedSince = System.currentTimeMillis();
            }
            degraded = System.currentTimeMillis() - degradedSince > degradedWindowMs;
        } else {
            degradedSince = 0;
            degraded = false;
        }
    }

    public void enqueue(Object data) {
        if (threaded) {
            // offer does not block; when the queue is full it returns false and the frame is
            // dropped.
            queue.offer(data);
            updateDegradedState();
        } else {
            processFrame(data);
        }
    }

    public long getLastFrameTime() {
        return lastFrameTime.get();
    }

    public void addMixer(com.norvanix.media.mixer.Mixer mixer) {
        mixers.add(mixer);
    }

    public void removeMixer(com.norvanix.media.mixer.Mixer mixer) {
        mixers.remove(mixer);
    }

    public boolean hasMixers() {
        return !mixers.isEmpty();
    }

    public void applyProfile() {
        // The CDN service is notified only when the subclass supplies a profile and a session is
        // attached.
        P profile = getStreamProfile();

        if (profile != null && session != null) {
            CdnService.getInstance().notifyProfileAvailable(session.getMediaSession(), profile);
        }
    }

    public abstract List<P> getProfiles();

    protected abstract void processFrame(Object data);

    protected abstract String threadName();
    protected abstract void notifyTranscodingGroup();
    protected abstract P getStreamProfile();

    /**
     * Attach stream session instance to processor object
     */
    public boolean addSession(T session) {
        // Marks the stream as a child of this processor's session. This base version always
        // accepts, while subclasses may refuse.
        if (session.getMediaSession().getStream() != null) {
            session.getMediaSession().getStream().setParentMediaSessionId(sessionId);
        }
        return true;
    }

    /**
     * Detach stream session instance from processor object: the stream no longer names this
     * processor's session as parent
     */
    public boolean removeSession(T session) {
        if (session.getMediaSession().getStream() != null) {
            session.getMediaSession().getStream().setParentMediaSessionId(null);
        }
        return true;
    }

    /**
     * if this media processor can handle given stream session - return true
     */
    public boolean isSupported(T session) {
        return true;
    }

    /**
     * Handles a SnapshotListener event, does nothing by default.
     *
     * @param ssl SnapshotListener instance
     */
    public void takeSnapshot(SnapshotListener ssl) {
    }

    /**
     * Checks if video queue is degraded, i.e. stays above the threshold longer than the window
     */
    public boolean isDegraded() {
        // Stays false in non-threaded mode, where enqueue never updates it.
        return degraded;
    }
}
