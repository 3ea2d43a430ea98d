/*
 * Keeps the registry of per-stream inputs for offline mixing. getOrCreateStream returns an input
 * already in the inherited streams map, or else createStream builds one from a pending media
 * session. The pending session is taken out under the shared lock, and its advertised audio and
 * video flags decide what the new OfflineAVStream accepts. An id with no pending session gets the
 * shared NULL_STREAM, which neither method puts into the map.
 */
package com.norvanix.tools.offlinemixer;

import com.norvanix.media.mixer.streams.MixerInput;
import com.norvanix.media.mix.StreamMixer;
import com.norvanix.media.mixer.MixerClock;
import com.norvanix.server.commons.rmi.data.impl.MixerConfig;

/**
 * A/V streams in mixer
 */
public class OfflineAVStreams extends StreamMixer {

    /**
     * Create A/V streams manager
     *
     * @param clock mixer clock used
     * @param config mixer config
     */
    public OfflineAVStreams(MixerClock clock, MixerConfig config) {
        super(clock, config);
    }

    @Override
    public MixerInput getOrCreateStream(String id, long time) {
        // The caller's time is not used; createStream always receives 0.
        MixerInput stream = streams.get(id);
        if (stream == null) {
            stream = createStream(id, 0L);
        }
        return stream;
    }

    @Override
    protected MixerInput createStream(String id, long time) {
        PendingSession session;
        boolean hasAudio;
        boolean hasVideo;
        synchronized (lock) {
            // Removing rather than reading the pending session means a later createStream for the
            // same id finds nothing and returns NULL_STREAM.
            session = pendingMediaSessions.remove(id);
        }
        if (session != null) {
            hasAudio = session.audioAdvertised;
            // Video is on when the session advertised it or when isMixerShowSeparateAudioFrame is
            // set, so an audio-only session still gets hasVideo true under that flag.
            hasVideo = session.videoAdvertised || config.isMixerShowSeparateAudioFrame();
            return allocateNewStream(id, session.sessionId, hasAudio, hasVideo);
        } else {
            if (log.isDebugEnabled()) {
                log.debug("Returning NULL_STREAM for " + id);
            }
            return NULL_STREAM;
        }
    }

    private MixerInput allocateNewStream(String id, String sessionId, boolean hasAudio, boolean hasVideo) {
        OfflineAVStream stream = new OfflineAVStream(clock, id, sessionId, hasAudio, hasVideo, config);
        // Storing the input here is what lets the next getOrCreateStream for this id find it
        // instead of looking for a pending session again.
        streams.put(id, stream);
        if (log.isDebugEnabled()) {
            log.debug("Create stream " + id);
        }
        return stream;
    }

}
