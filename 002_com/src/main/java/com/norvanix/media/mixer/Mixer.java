/*
 * Defines a media mixer that takes decoded audio and video for each named stream and returns RTP
 * packets, either as one list or keyed. Callers register sessions, feed media through onAudio and
 * onVideo, and call mix repeatedly. The static factories choose a realtime or non-realtime
 * implementation by MixerConfig.isMixerRealtime. The default methods forward between overloads, so
 * an implementation overrides only the variant it needs.
 */
package com.norvanix.media.mixer;

import com.norvanix.media.mix.AVMixer;
import com.norvanix.media.mixerimpl.AudioVideoMixer;
import com.norvanix.media.processing.AudioDataChunk;
import com.norvanix.media.transcoder.DecoderResult;
import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.sdk.client.MediaClient;
import com.norvanix.server.commons.rmi.data.impl.MixerConfig;
import com.norvanix.server.commons.rmi.data.impl.MixerSessionStatus;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface Mixer {
    Logger logger = LoggerFactory.getLogger(Mixer.class);

    /**
     * Key that keyed mix results use for output shared by all streams; DefaultMixer always fills
     * it with at least the video packets.
     */
    String ROOT_KEY = "ROOT";

    void onAudio(String streamName, AudioDataChunk audioDataChunk, String protocol);

    void onVideo(String streamName, DecoderResult decoderResult, String protocol);

    long getAudioTime(String streamID);

    long getVideoTime(String streamID);

    String getId();

    void close();

    List<RtpPacket> mix();

    /**
     * Returns packet lists per key, including ROOT_KEY for DefaultMixer.
     */
    Map<String, List<RtpPacket>> mix(Set<String> streams);

    /**
     * Like mix(), but only the named streams take part; mixers that do not pick their inputs by
     * name mix all of them.
     */
    default List<RtpPacket> mixStreams(Set<String> streams) {
        return mix();
    }

    /**
     * Return mixer streams statuses
     *
     * @return the statuses
     */
    List<MixerSessionStatus> getSessionStatuses();

    MixerConfig getConfig();

    /**
     * The two addMediaSession defaults call each other, so an implementation must override at
     * least one of them or a call recurses until the stack overflows; this one uses the same id
     * for audio and video.
     */
    default void addMediaSession(String streamName, String id, boolean videoEnabled, boolean audioEnabled) {
        addMediaSession(streamName, id, id, videoEnabled, audioEnabled);
    }

    /**
     * Drops audioId and forwards videoId as the single session id.
     */
    default void addMediaSession(String streamName, String videoId, String audioId, boolean videoEnabled, boolean audioEnabled) {
        addMediaSession(streamName, videoId, videoEnabled, audioEnabled);
    }

    /**
     * Adds a session with its audio level and video mute state; by default these are dropped.
     */
    default void addMediaSessionWithConstraints(String streamName, String id, String label, boolean audioEnabled,
                                                boolean videoEnabled, Integer audioLevel, Boolean videoMuted) {
        addMediaSession(streamName, id, audioEnabled, videoEnabled);
    }

    void removeMediaSession(String streamName, String id);

    String getSdp();

    public String getAudioSdp();

    boolean isReadyForMix();

    void updateStream(String name, Integer camId, Boolean evenOdd);

    int getAudioPt();

    int getVideoPt();

    /**
     * Builds a mixer from explicit rates, flags and layout names: AudioVideoMixer when
     * isMixerRealtime is set, otherwise DefaultMixer, each given the same arguments.
     */
    static Mixer create(MediaClient client, MixerListener listener, int sampleRate, int frameRate,
                             boolean enabledAudio, boolean enabledVideo, int videoBitrate, boolean syncSessions, String participantName, String participantLabel, String layoutName, MixerConfig config) {
        if (config.isMixerRealtime()) {
            if (logger.isDebugEnabled()) {
                logger.debug("Initializing realtime mixer");
            }
            return new AudioVideoMixer(client, listener, sampleRate, frameRate, enabledAudio, enabledVideo, videoBitrate,
                    syncSessions, participantName, participantLabel, layoutName, config);
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("Initializing non-realtime mixer");
            }
            return new DefaultMixer(client, listener, sampleRate, frameRate, enabledAudio, enabledVideo, videoBitrate,
                    syncSessions, participantName, participantLabel, layoutName, config);
        }
    }

    /**
     * Realtime configs get AVMixer, all others MediaMixer.
     */
    static Mixer createMixer(MediaClient mediaClient, MixerListener listener, MixerConfig config) {
        if (config.isMixerRealtime()) {
            if (logger.isDebugEnabled()) {
                logger.debug("Initializing realtime mixer");
            }
            // Uses the same realtime split as create, but these implementations take only the
            // client, listener and config.
            return new AVMixer(mediaClient, listener, config);
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("Initializing non-realtime mixer");
            }
            return new MediaMixer(mediaClient, listener, config);
        }
    }
}
