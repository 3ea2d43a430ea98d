/*
 * Keeps mixer streams keyed by stream key in a concurrent map and decides when a key gets a real
 * MixerStream. With pruning on, any unknown key creates a stream on first use, and pruneStale
 * later closes and drops streams that have been idle with nothing buffered. With pruning off, a
 * key must first be announced by addStream; the first getOrCreateStream for it consumes the
 * announcement and creates the stream. Unannounced keys receive a shared NullMixerStream that is
 * never stored in the map. removeStream and close both close the streams they drop.
 */
package com.norvanix.media.mixer;

import com.norvanix.media.mixer.stream.AudioPacket;
import com.norvanix.media.mixer.stream.InputStream;
import com.norvanix.media.mixer.stream.MixerStream;
import com.norvanix.media.mixer.stream.NullMixerStream;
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

class StreamRegistry {
    private static final Logger log = LoggerFactory.getLogger("AVStreams");

    /**
     * The same level is reported for every stream in getStatuses.
     */
    private static final int STATUS_LEVEL = 100;

    private final MixerStream nullStream;
    private final ConcurrentHashMap<String, MixerStream> streams;
    /**
     * Guarded by lock because HashSet is not thread-safe; it is filled only when pruning is off.
     */
    private final Set<String> pendingStreams;
    private final MixerClock clock;
    private final boolean pruneStreams;
    private final int maxDelay;
    private final Object lock;
    private final MixerConfig config;

    public StreamRegistry(MixerClock clock, MixerConfig config) {
        streams = new ConcurrentHashMap<>();
        pendingStreams = new HashSet<>();
        lock = new Object();
        this.config = config;

        this.clock = clock;
        this.pruneStreams = config.isMixerPruneStreams();
        this.maxDelay = config.getAudioMixerMaxDelay();
        // Has its own clock and zero offset and is never put in the map, so it never appears in
        // getStreams, statuses or the audio and video lists.
        this.nullStream = new NullMixerStream(new MixerClock(), 0, "NULL_STREAM", config);
    }

    MixerStream getOrCreateStream(String streamKey, long syncTime) {
        // A stream already in the map is returned without touching pendingStreams.
        MixerStream stream = streams.get(streamKey);
        if (stream == null) {
            stream = resolveStream(streamKey, syncTime);
        }
        return stream;
    }

    MixerStream getStream(String streamKey) {
        return streams.get(streamKey);
    }

    private MixerStream resolveStream(String key, long syncTime) {
        MixerStream stream;
        if (pruneStreams) {
            stream = createStream(key, syncTime);
        } else {
            // Without pruning only streams announced via addStream are created
            boolean removed = false;
            synchronized (lock) {
                // Removing the key means one announcement yields exactly one created stream; after
                // removeStream, the key must be announced again.
                removed = pendingStreams.remove(key);
            }
            if (removed) {
                stream = createStream(key, syncTime);
            } else {
                if (log.isDebugEnabled()) {
                    log.debug("Returning NULL_STREAM for " + key);
                }
                stream = nullStream;
            }
        }
        return stream;
    }

    private MixerStream createStream(String key, long syncTime) {
        // The stream's offset is relative to the current clock time, e.g. sync 1500 at clock 1000
        // gives 500.
        MixerStream stream = new MixerStream(clock, syncTime - clock.getTime(), key, config);
        streams.put(key, stream);
        if (log.isDebugEnabled()) {
            log.debug("Create stream " + key);
        }
        return stream;
    }

    void addStream(String streamId) {
        // With pruning on, announcements are not needed and are ignored.
        if (!pruneStreams) {
            if (log.isDebugEnabled()) {
                log.debug("Add stream " + streamId);
            }
            synchronized (lock) {
                pendingStreams.add(streamId);
            }
        }
    }

    void removeStream(String streamId) {
        if (log.isDebugEnabled()) {
            log.debug("Remove stream " + streamId);
        }
        if (!pruneStreams) {
            synchronized (lock) {
                pendingStreams.remove(streamId);
            }
        }
        // The stream is removed and closed whatever the pruning mode; an unknown key returns null
        // and nothing is closed.
        MixerStream stream = streams.remove(streamId);
        if (stream != null) {
            stream.close();
        }
    }

    void close() {
        if (log.isDebugEnabled()) {
            log.debug("Close");
        }
        for (MixerStream stream: streams.values()) {
            stream.close();
        }
        // Cleared after every stream is closed, so later lookups resolve the key afresh.
        streams.clear();
    }

    Collection<MixerStream> getStreams() {
        // A live view of the map's values; pruneStale removes entries through its iterator.
        return streams.values();
    }

    Enumeration<String> getStreamKeys() {
        return streams.keys();
    }

    List<MixerSessionStatus> getStatuses() {
        ArrayList<MixerSessionStatus> statuses = new ArrayList<>();
        // Parallelism threshold Long.MAX_VALUE runs the action on the calling thread, so a plain
        // ArrayList suffices.
        streams.forEach(Long.MAX_VALUE, (key, stream) -> {
            // Each status takes the key and the stream's last stream id; the level and both flags
            // are the same for every entry.
            statuses.add(new MixerSessionStatus(key, STATUS_LEVEL, false, stream.getLastStreamId(), true));
        });
        return statuses;
    }

    ArrayList<InputStream<AudioPacket, AudioPacket>> getAudioStreams() {
        ArrayList<InputStream<AudioPacket, AudioPacket>> audioStreams = new ArrayList<>();
        for (MixerStream stream : streams.values()) {
            // Streams without an audio track are left out; the list is a snapshot taken at call
            // time.
            if (stream.hasAudioStream()) {
                audioStreams.add(stream.getAudioStream());
            }
        }

        return audioStreams;
    }

    ArrayList<InputStream<VideoFrame, VideoFrame>> getVideoStreams() {
        ArrayList<InputStream<VideoFrame, VideoFrame>> videoStreams = new ArrayList<>();
        for (MixerStream stream : streams.values()) {
            if (stream.hasVideoStream()) {
                videoStreams.add(stream.getVideoStream());
            }
        }

        return videoStreams;
    }

    boolean isEmpty() {
        return streams.isEmpty();
    }

    void pruneStale() {
        // With pruning off, streams leave only through removeStream or close.
        if (!pruneStreams) return;
        Iterator<MixerStream> iter = getStreams().iterator();
        while (iter.hasNext()) {
            boolean prune = false;
            MixerStream stream = iter.next();
            if (stream.hasAudioStream()) {
                // Example: with maxDelay 3000, an audio track idle for 3000 with a buffered
                // duration of 0 is pruned, while one idle for 2999 is kept.
                prune = stream.getAudioStream().getIdleTime() >= maxDelay
                        && stream.getAudioStream().getBufferedDuration() < 1;
            }
            // Video is checked only when audio has not already qualified, so either track alone
            // can cause pruning.
            if (stream.hasVideoStream() && !prune) {
                prune = stream.getVideoStream().getIdleTime() >= maxDelay
                        && stream.getVideoStream().getBufferedDuration() < 1;
            }
            if (prune) {
                if (log.isDebugEnabled()) {
                    log.debug("Prune stream " + stream.getId());
                }
                // Removing through the values-view iterator drops the entry from the map itself,
                // and the stream is then closed.
                iter.remove();
                stream.close();
            }
        }
    }
}
