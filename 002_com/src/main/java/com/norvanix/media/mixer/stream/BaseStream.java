/*
 * Time-ordered buffer of timed items keyed by sync time, shared by the audio and video streams.
 * Producers call add, which shifts each item's time by the sync delay and stores it in a TreeMap;
 * the mixer consumes items in key order with poll or pollFrames. All map access goes through one
 * lock object, which subclasses also take so that their own steps stay atomic with the base ones.
 * After close, adds are ignored and the buffer stays empty.
 */
package com.norvanix.media.mixer.stream;

import com.norvanix.media.mixer.MixerClock;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

/**
 * Base class for all types of streams.
 * One stream is collection of data that belongs to one media type, for example, video or audio.
 *
 * In current implementation accepted only one stream of each type
 */
public abstract class BaseStream<In extends TimedData, Out extends TimedData> implements InputStream<In, Out> {

    /**
     * Keys are unique sync times; ascending order lets poll and the drains take the oldest item
     * first.
     */
    protected final TreeMap<Long, Out> frames = new TreeMap<>();
    protected final Object lock = new Object();
    protected boolean running = true;
    private long lastIncomingTime = -1;
    private final MixerClock clock;

    private final String name;
    private final long syncDelay;
    /**
     * Set by the first poll or pollFrames call and never reset; AudioMixer lets a polled stream
     * mix even when its first frame is ahead of mixer time.
     */
    private boolean polled = false;

    public BaseStream(MixerClock clock, long syncDelay, String name) {
        this.clock = clock;
        this.syncDelay = syncDelay;
        this.name = name;
    }

    /**
     * Return if buffer containing any data
     */
    @Override
    public boolean isReady(long time) {
        // The time argument is not used: any buffered item makes the stream ready.
        synchronized (lock) {
            return running && !frames.isEmpty();
        }
    }

    @Override
    public long getIdleTime() {
        // Before the first add, lastIncomingTime is -1, so this returns clock time plus one.
        return clock.getTime() - lastIncomingTime;
    }

    /**
     * Duration of incomming frames caches
     */
    @Override
    public long getBufferedDuration() {
        synchronized (lock) {
            if (frames.isEmpty()) {
                return 0;
            } else if (frames.size() == 1) {
                // A single frame reports 1 rather than 0, so a non-empty buffer never reports
                // zero.
                return 1;
            }
            // Span between the newest and the oldest key, e.g. keys 1000 and 1060 give 60.
            return frames.lastKey() - frames.firstKey();
        }
    }

    @Override
    public synchronized void close() {
        synchronized (lock) {
            running = false;
            frames.clear();
        }
    }


    @Override
    public Out poll() {
        synchronized (lock) {
            if (frames.isEmpty()) {
                return null;
            }
            polled = true;
            return frames.pollFirstEntry().getValue();
        }
    }

    @Override
    public ArrayList<Out> pollFrames(long time, long delay) {

        ArrayList<Out> out = new ArrayList<>();

        synchronized (lock) {
            polled = true;
            // Delay 0 drains up to time; any other delay drains up to time minus delay.
            if (delay == 0) {
                //drain
                while (!frames.isEmpty() && time >= frames.firstKey()) {
                    Map.Entry<Long, Out> entry = frames.pollFirstEntry();
                    out.add(entry.getValue());
                }
            } else {
                // Example: time 1000 and delay 40 drain every item keyed 960 or earlier.
                drainUpTo(out, time - delay);
            }
        }
        return out;
    }

    private boolean drainUpTo(ArrayList<Out> out, long time) {
        while (!frames.isEmpty() && time >= frames.firstKey()) {
            Map.Entry<Long, Out> entry = frames.pollFirstEntry();
            out.add(entry.getValue());
        }
        return !out.isEmpty();
    }

    @Override
    public void add(In obj) {
        synchronized (lock) {
            if (running) {
                // Example: syncDelay 200 and two items at 1000 yield keys 800 and 801, since a
                // taken key is bumped by one until it is free.
                long syncTime = obj.getSyncTime() - syncDelay;

                //change key value if it exists
                while (frames.containsKey(syncTime)) {
                    syncTime++;
                }

                //set sync time after calculation
                obj.setSyncTime(syncTime);

                frames.put(syncTime, wrap(obj));

                lastIncomingTime = clock.getTime();
            }
        }
    }

    protected abstract Out wrap(In obj);

    /**
     * Get time of first backet
     */
    @Override
    public long getFirstTime() {
        synchronized (lock) {
            if (frames.isEmpty()) {
                return -1;
            }
            // An empty buffer reports -1.
            return frames.firstKey();
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isPolled() {
        synchronized (lock) {
            return polled;
        }
    }

    @Override
    public String toString() {
        return "InputStream{" +
                "running=" + running +
                ", lastIncomingDataTime=" + lastIncomingTime +
                ", id='" + name + '\'' +
                '}';
    }
}
