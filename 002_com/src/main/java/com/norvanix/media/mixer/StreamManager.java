/*
 * Maps stream names to StreamHolders and decides when a holder may be created. With pruning on,
 * any name gets a holder on its first media, and pruneStreams later drops holders whose tracks are
 * idle and drained. With pruning off, only names announced through addStream get a holder, on
 * their first media. Other names receive a shared silent placeholder that is never stored. All
 * holders share the mixer clock, and the audio and video source lists are rebuilt from the map on
 * each call.
 */
package com.norvanix.media.mixer;

import com.norvanix.media.mixer.stream.AudioPacket;
import com.norvanix.media.mixer.stream.InputStream;
import com.norvanix.media.mixer.stream.SilentStreamHolder;
import com.norvanix.media.mixer.stream.StreamHolder;
import com.norvanix.media.mixer.stream.VideoFrame;
import com.norvanix.server.commons.rmi.data.impl.MixerConfig;
import com.norvanix.server.commons.rmi.data.impl.MixerSessionStatus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages mixer stream holders
 * <p>
 * Stream creation sequence:
 * 1. Add stream for media session pending
 * 2. Receive media packets
 * 3. If stream created, pass frames to it
 * <p>
 */
@SuppressWarnings("rawtypes")
class StreamManager {
    private static final Logger log = LoggerFactory.getLogger("AVStreams");
    /**
     * Shared placeholder with its own unstarted clock; it is returned for unannounced names and
     * never put in the map, so it is never mixed or pruned.
     */
    private final StreamHolder nullStream;
    private static final int STATUS_WEIGHT = 100;
    private final boolean pruneStreams;
    private final int maxDelay;
    /**
     * Read without locking by getOrCreateStream and iterated by the source, status and prune
     * methods.
     */
    private final ConcurrentHashMap<String, StreamHolder> streams;
    /**
     * A plain HashSet, so every access goes through lock.
     */
    private final Set<String> pendingStreams;
    private final MixerClock clock;
    private final Object lock;
    private final MixerConfig config;

    public StreamManager(MixerClock mixerClock, MixerConfig config) {
        this.streams = new ConcurrentHashMap<>();
        this.pendingStreams = new HashSet<>();
        this.clock = mixerClock;
        this.lock = new Object();
        this.config = config;
        this.pruneStreams = config.isMixerPruneStreams();
        // Idle threshold for pruning; it is taken from the audio max-delay setting but applied to
        // both audio and video tracks.
        this.maxDelay = config.getAudioMixerMaxDelay();
        this.nullStream = new SilentStreamHolder(new MixerClock(), 0L, "NULL_STREAM", config);
    }

    /**
     * The common path is a lock-free map read; only a miss goes through resolveStream.
     */
    StreamHolder getOrCreateStream(String name, long time) {
        StreamHolder stream = streams.get(name);
        if (stream == null) {
            stream = resolveStream(name, time);
        }
        return stream;
    }

    StreamHolder getStream(String name) {
        return streams.get(name);
    }

    private StreamHolder resolveStream(String name, long time) {
        StreamHolder stream;
        if (pruneStreams) {
            stream = createStream(name, time);
        } else {
            boolean removed;
            synchronized (lock) {
                // Removing the pending name uses up the announcement, so a holder is created for
                // it once and later lookups find it in the map.
                removed = pendingStreams.remove(name);
            }
            if (removed) {
                stream = createStream(name, time);
            } else {
                if (log.isDebugEnabled()) {
                    log.debug("Returning NULL_STREAM for " + name);
                }
                //return dummy stream
                stream = nullStream;
            }
        }
        return stream;
    }

    private StreamHolder createStream(String name, long time) {
        // The offset is the media sync time minus the current mixer time; for example, sync 5000
        // ms at mixer time 1200 ms gives 3800.
        StreamHolder stream = new StreamHolder(clock, time - clock.getTime(), name, config);
        streams.put(name, stream);
        if (log.isDebugEnabled()) {
            log.debug("Create stream " + name);
        }
        return stream;
    }

    void addStream(String name) {
        // With pruning on, announcements are not needed and are ignored.
        if (!pruneStreams) {
            if (log.isDebugEnabled()) {
                log.debug("Add stream " + name);
            }
            synchronized (lock) {
                pendingStreams.add(name);
            }
        }
    }

    void removeStream(String name) {
        if (log.isDebugEnabled()) {
            log.debug("Remove stream " + name);
        }
        if (!pruneStreams) {
            synchronized (lock) {
                pendingStreams.remove(name);
            }
        }
        // The holder is removed from the map in both modes and is stopped only if one existed.
        StreamHolder stream = streams.remove(name);
        if (stream != null) {
            stream.stop();
        }
    }

    void close() {
        if (log.isDebugEnabled()) {
            log.debug("Close");
        }
        // Every holder is stopped before the map is cleared; pending names stay registered.
        for (StreamHolder stream : streams.values()) {
            stream.stop();
        }
        streams.clear();
    }

    Collection<StreamHolder> getStreams() {
        return streams.values();
    }

    Enumeration<String> getStreamIds() {
        return streams.keys();
    }

    List<MixerSessionStatus> getStatuses() {
        ArrayList<MixerSessionStatus> statuses = new ArrayList<>();
        // Parallelism threshold Long.MAX_VALUE keeps forEach on the calling thread while adding to
        // a plain ArrayList.
        streams.forEach(Long.MAX_VALUE, (key, value) -> statuses.add(new MixerSessionStatus(key, STATUS_WEIGHT, false, value.getLastName())));
        return statuses;
    }

    /**
     * Built fresh on each call from the holders that currently have audio, in map iteration order.
     */
    ArrayList<InputStream<AudioPacket, AudioPacket>> getAudioSources() {
        ArrayList<InputStream<AudioPacket, AudioPacket>> audioSources = new ArrayList<>();
        for (StreamHolder stream : streams.values()) {
            if (stream.hasAudio()) {
                audioSources.add(stream.getAudioStream());
            }
        }
        return audioSources;
    }

    ArrayList<InputStream<VideoFrame, VideoFrame>> getVideoSources() {
        ArrayList<InputStream<VideoFrame, VideoFrame>> videoSources = new ArrayList<>();
        for (StreamHolder stream : streams.values()) {
            if (stream.hasVideo()) {
                videoSources.add(stream.getVideoStream());
            }
        }
        return videoSources;
    }

    boolean isEmpty() {
        return streams.isEmpty();
    }

    /**
     * A holder is removed when either track has been idle at least maxDelay and has under 1 ms
     * buffered. With maxDelay 2000, audio idle for 2500 ms with nothing buffered removes it even
     * if video is active. Video is checked only when audio does not already qualify.
     */
    void pruneStreams() {
        if (!pruneStreams) {
            return;
        }
        boolean remove;
        Iterator<StreamHolder> it = getStreams().iterator();
        while (it.hasNext()) {
            remove = false;
            StreamHolder stream = it.next();
            if (stream.hasAudio()) {
                remove = stream.getAudioStream().getIdleTime() >= maxDelay && stream.getAudioStream().getBufferedDuration() < 1L;
            }
            if (stream.hasVideo() && !remove) {
                remove = stream.getVideoStream().getIdleTime() >= maxDelay && stream.getVideoStream().getBufferedDuration() < 1L;
            }
            if (remove) {
                if (log.isDebugEnabled()) {
                    log.debug("Prune stream " + stream.getName());
                }
                // Removing through the values-view iterator deletes the entry from the concurrent
                // map itself; the holder is stopped once it is out of the map.
                it.remove();
                stream.stop();
            }
        }
    }

}
