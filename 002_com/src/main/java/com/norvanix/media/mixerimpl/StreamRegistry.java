/*
 * Tracks the mixer's input streams in two stages. addPendingStream records an SDP and advertised
 * audio and video flags under a name. The first getOrCreate for that name consumes the entry and
 * builds a MixerStream, which is returned directly from then on. Names with no pending entry get
 * the shared null stream, which is never stored. The pending map is a plain HashMap guarded by
 * pendingLock, while live streams sit in a ConcurrentHashMap that the status and sink accessors
 * read without locking.
 */
package com.norvanix.media.mixerimpl;

import com.norvanix.media.mixer.stream.InputStream;
import com.norvanix.media.mixerimpl.session.AudioFrame;
import com.norvanix.media.mixerimpl.session.ByteAudioFrame;
import com.norvanix.media.mixerimpl.session.MixerStream;
import com.norvanix.media.mixerimpl.session.NullStream;
import com.norvanix.media.mixerimpl.session.VideoFrame;
import com.norvanix.media.mixer.MixerClock;
import com.norvanix.media.session.MediaSession;
import com.norvanix.media.session.SessionManager;
import com.norvanix.server.commons.rmi.data.impl.MixerConfig;
import com.norvanix.server.commons.rmi.data.impl.MixerSessionStatus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class StreamRegistry {
    private static final Logger LOGGER = LoggerFactory.getLogger(StreamRegistry.class);
    /**
     * Null stream, returned for streams that were not added before
     */
    private final MixerStream nullStream;
    /**
     * Registry of all streams, key is a stream name
     */
    private final ConcurrentHashMap<String, MixerStream> streams = new ConcurrentHashMap<>();
    /**
     * SDP and advertised components for not accepted streams
     */
    private final Map<String, PendingStream> pendingStreams = new HashMap<>();
    /**
     * Mixer clock
     */
    private final MixerClock mixer;
    /***
     * Synchronized map access
     */
    private final Object pendingLock = new Object();

    private final MixerConfig config;

    /**
     * The null stream gets its own fresh MixerClock and a zero offset rather than the registry's
     * shared clock.
     */
    public StreamRegistry(MixerClock clock, MixerConfig config) {
        mixer = clock;
        this.config = config;
        nullStream = new NullStream(new MixerClock(), 0L, "NULL_STREAM", config);
    }

    /**
     * The null stream is never put in the map, so a name without a pending entry is checked again
     * on every call. It becomes a real stream on the first call after addPendingStream has run for
     * it.
     */
    MixerStream getOrCreate(String streamName, long timestamp) {
        MixerStream stream = streams.get(streamName);
        if (stream == null) {
            stream = openStream(streamName, timestamp);
        }
        return stream;
    }

    MixerStream get(String streamName) {
        return streams.get(streamName);
    }

    /**
     * Maps a published stream name to its session and looks the stream up by that session's id, so
     * registry keys are expected to be session ids. Returns null if either lookup fails.
     */
    MixerStream getByName(String streamName) {
        MediaSession session = SessionManager.getInstance().findPublishedByStreamName(streamName);
        return session != null ? get(session.getId()) : null;
    }

    /**
     * The pending entry is removed under the lock, so only one caller can consume it. Without an
     * entry, nothing is stored and the null stream is returned.
     */
    private MixerStream openStream(String streamName, long timestamp) {
        final PendingStream pendingStream;
        synchronized (pendingLock) {
            pendingStream = pendingStreams.remove(streamName);
        }
        MixerStream stream;
        if (pendingStream != null) {
            MediaSession session = SessionManager.getInstance().getSession(streamName);
            boolean isAudioAdvertised = false;
            boolean isVideoAdvertised = false;
            boolean mixerShowSeparateAudioFrame = config.isMixerShowSeparateAudioFrame();
            // Both flags stay false unless a session exists and the config enables SDP state.
            // Audio needs both the session's and the pending entry's flag. Video needs both only
            // when separate audio frames are shown; otherwise the session's flag alone decides.
            // Example: session advertises video, pending entry does not, separate frames off, so
            // video is true.
            if (session != null && config.isMixerUseSdpState()) {
                //calculate whether to play audio and video
                isAudioAdvertised = session.audioComponentWasAdvertised() && pendingStream.audioAdvertised;
                if (mixerShowSeparateAudioFrame) {
                    isVideoAdvertised = session.videoComponentWasAdvertised() && pendingStream.videoAdvertised;
                } else {
                    //Separate audio frame is disabled, so show video frame
                    isVideoAdvertised = session.videoComponentWasAdvertised();
                }
            }
            stream = createStream(streamName, timestamp, pendingStream.sdp, isAudioAdvertised, isVideoAdvertised);
        } else {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Returning NULL_STREAM for " + streamName);
            }
            stream = nullStream;
        }
        return stream;
    }

    private MixerStream createStream(String streamName, long timestamp, String sdp, boolean isAudioAdvertised, boolean isVideoAdvertised) {
        // The offset passed is timestamp minus the mixer clock's current time, e.g. 5000 and 3000
        // give 2000.
        MixerStream stream = new MixerStream(mixer, timestamp - mixer.getTime(), streamName, sdp, isAudioAdvertised, isVideoAdvertised, config);
        streams.put(streamName, stream);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Create stream " + streamName);
        }
        return stream;
    }

    /**
     * Adding the same name again replaces its earlier pending entry. The stream itself is only
     * built on the next getOrCreate for that name.
     */
    void addPendingStream(String streamName, String sdp, boolean isAudioAdvertised, boolean isVideoAdvertised) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Add stream " + streamName);
        }
        synchronized (pendingLock) {
            pendingStreams.put(streamName, new PendingStream(sdp, isAudioAdvertised, isVideoAdvertised));
        }
    }

    /**
     * Drops both the pending entry and the live stream, closing the latter; unknown names are
     * ignored.
     */
    void removeStream(String streamName) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Remove stream " + streamName);
        }
        synchronized (pendingLock) {
            pendingStreams.remove(streamName);
        }
        MixerStream stream = streams.remove(streamName);
        if (stream != null) {
            stream.close();
        }
    }

    /**
     * Close all streams
     */
    void closeAll() {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Close");
        }
        // Pending entries are left in place, so a later getOrCreate can still create those
        // streams.
        for (MixerStream stream : streams.values()) {
            stream.close();
        }
        streams.clear();
    }

    /**
     * Returns a view backed by the map, not a copy, so it reflects later additions and removals.
     */
    Collection<MixerStream> getStreams() {
        return streams.values();
    }

    /**
     * The enumeration is weakly consistent and does not fail if streams change while it is walked.
     */
    Enumeration<String> getStreamKeys() {
        return streams.keys();
    }

    List<MixerSessionStatus> getStatuses() {
        //create a list of stream statuses
        final ArrayList<MixerSessionStatus> streamList = new ArrayList<>();
        // Parallelism threshold Long.MAX_VALUE keeps forEach on the calling thread while adding to
        // an unsynchronized ArrayList.
        streams.forEach(Long.MAX_VALUE, (name, stream) ->
                streamList.add(new MixerSessionStatus(name, stream.getDelay(), stream.isPaused(), stream.getSourceName()))
        );
        return streamList;
    }

    /**
     * Collects the audio sink of each stream that has one; streams without an audio sink are left
     * out.
     */
    ArrayList<InputStream<ByteAudioFrame, AudioFrame>> getVideoMixerStreams() {
        ArrayList<InputStream<ByteAudioFrame, AudioFrame>> result = new ArrayList<>();
        for (MixerStream stream : streams.values()) {
            if (stream.hasAudioSink()) {
                result.add(stream.getAudioSink());
            }
        }
        return result;
    }

    /**
     * Collects the video sink of each stream whose video is active.
     */
    ArrayList<InputStream<VideoFrame, VideoFrame>> getAudioMixerStreams() {
        ArrayList<InputStream<VideoFrame, VideoFrame>> result = new ArrayList<>();
        for (MixerStream stream : streams.values()) {
            if (stream.isVideoActive()) {
                result.add(stream.getVideoSink());
            }
        }
        return result;
    }

    /**
     * Return {@code true} when no stream is connected
     */
    boolean isEmpty() {
        // Only created streams count; pending entries do not make the registry non-empty.
        return streams.isEmpty();
    }

    /**
     * Holds what addPendingStream was given until openStream consumes it.
     */
    private static class PendingStream {
        private final String sdp;
        private final boolean audioAdvertised;
        private final boolean videoAdvertised;

        public PendingStream(String sdp, boolean audioAdvertised, boolean videoAdvertised) {
            this.sdp = sdp;
            this.audioAdvertised = audioAdvertised;
            this.videoAdvertised = videoAdvertised;
        }
    }
}
