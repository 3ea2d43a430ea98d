/*
 * Abstract per-peer buffer that keeps frames in a TreeMap keyed by sync time relative to the
 * stream's offset, so the oldest frame is always first. Producers call add, and the mixer checks
 * isReady, takes frames with poll or discards them with drop. close stops intake and empties the
 * map. The map and the running and participated flags are guarded by the shared lock object, which
 * subclasses also hold when they touch frames.
 */
package com.norvanix.media.mixer.stream;

import com.norvanix.media.mixer.MixerClock;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Per-peer stream
 */
public abstract class BaseStream<In extends MixFrame, Out extends MixFrame> implements MixStream<In, Out> {
    /**
     * Keys are unique because add bumps a colliding timestamp by one until it finds a free key.
     */
    protected final TreeMap<Long, Out> frames = new TreeMap<>();
    protected final Object lock = new Object();
    protected boolean running = true;
    /**
     * Stream identifier
     */
    private final String id;
    /**
     * Mixer clock used for activity time
     */
    private final MixerClock mixer;
    private final long offset;
    /**
     * Stays -1 until the first accepted frame.
     */
    private long lastIncomingTime = -1;
    private boolean participated = false;

    public BaseStream(MixerClock mixer, long offset, String id) {
        this.mixer = mixer;
        this.offset = offset;
        this.id = id;
    }

    /**
     * Checks whether this stream is ready
     *
     * @param syncTime mixer time
     * @return whether this stream is ready
     */
    @Override
    public boolean isReady(long syncTime) {
        synchronized (lock) {
            return running && !frames.isEmpty();
        }
    }

    @Override
    public long lastActivity() {
        // Before any frame is added, lastIncomingTime is -1, so this returns now() + 1.
        return mixer.now() - lastIncomingTime;
    }

    @Override
    public long buffered() {
         synchronized (lock) {
             if (frames.isEmpty()) {
                 return 0;
             }
             if (frames.size() == 1) {
                 return 1;
             }
             // Span between the oldest and newest keys: keys 100, 120 and 140 give 40, while a
             // single frame reports 1 rather than 0.
             return frames.lastKey() - frames.firstKey();
         }
    }

    @Override
    public synchronized void close() {
        synchronized (lock) {
            this.running = false;
            frames.clear();
        }
    }

    @Override
    public Out poll() {
        synchronized (lock) {
            if (frames.isEmpty()) {
                return null;
            }
            // Only a poll that actually returns a frame marks the stream as having taken part in
            // the mix.
            participated = true;
            return frames.pollFirstEntry().getValue();
        }
    }

    @Override
    public ArrayList<Out> poll(long syncTime, long step) {
        ArrayList<Out> result = new ArrayList<>();
        synchronized (lock) {
            // Every call marks participation, even when nothing is drained; a non-zero step drains
            // nothing and returns an empty list.
            participated = true;
            if (step == 0) {
                drainReady(result, syncTime);
            }
            return result;
        }
    }

    private boolean drainReady(ArrayList<Out> result, long syncTime) {
        // Takes every frame whose key is at or before syncTime, oldest first.
        while (!frames.isEmpty() && syncTime >= frames.firstKey()) {
            result.add(frames.pollFirstEntry().getValue());
        }
        return !result.isEmpty();
    }

    @Override
    public void add(In frame) {
        synchronized (lock) {
            if (running) {
                // Example: with offset 1000, two frames stamped 1500 get keys 500 and 501, and
                // each frame's own sync time is rewritten to its chosen key.
                long pts = frame.getSyncTime() - offset;
                while (frames.containsKey(pts)) {
                    pts++;
                }
                frame.setSyncTime(pts);

                frames.put(pts, wrapFrame(frame));
                // Activity is stamped with the mixer clock, not with the frame's time.
                lastIncomingTime = mixer.now();
            }
        }
    }

    protected abstract Out wrapFrame(In frame);

    @Override
    public void drop(long syncTime) {
        synchronized (lock) {
            while (!frames.isEmpty() && syncTime >= frames.firstKey()) {
                frames.pollFirstEntry();
            }
        }
    }

    @Override
    public long nextDataTime() {
        synchronized (lock) {
            if (frames.isEmpty()) {
                return -1;
            }
            return this.frames.firstKey();
        }
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public boolean isParticipatedInMix() {
        synchronized (lock) {
            return participated;
        }
    }

    @Override
    public String toString() {
        return "InputStream{" +
                "running=" + running +
                ", lastIncomingDataTime=" + lastIncomingTime +
                ", id='" + id + '\'' +
                '}';
    }
}
