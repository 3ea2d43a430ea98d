package com.norvanix.media.distributor;

import com.norvanix.media.depacketizer.AbstractDepacketizer;
import com.norvanix.media.rtp.RtpVideoConfig;
import com.norvanix.media.codec.Codec;
import com.norvanix.media.distributor2.ProxyVideoSubgroupDistributor;
import com.norvanix.media.distributor2.VideoDistributor;
import com.norvanix.media.encoder.VideoPacketStreamEncoder;
import com.norvanix.media.session.VideoSession;
import com.norvanix.media.stats.VideoGroupStats;
import com.norvanix.media.transcoder.DecoderResult;
import com.norvanix.sdk.client.MediaClient;
import com.norvanix.sdk.setting.Settings;

import java.util.Collection;
import java.util.List;

/**
 * Video session group that takes frames from one source and delivers them to its sessions.
 */
public interface IVideoDistributor extends SessionGroupBase {

    void onDecoderResult(DecoderResult result);

    /**
     * Delivers a media frame to this group.
     *
     * @param stream depacketized media frame
     */
    void writeFrame(AbstractDepacketizer stream);

    void addSession(VideoSession frameConsumer);

    Collection<String> getSessionIds();

    int getSessionCount();

    int getSubgroupCount();

    int getPacketCount();

    int getFrameCount();

    List<VideoGroupStats> getSubgroups();

    void stop();

    /**
     * Same as {@link #stop()}, which the callers run when they release a distributor target
     * (VideoMultiDistributor.release, VideoMultiProcessor.stopDistributor).
     */
    default void close() {
        stop();
    }

    VideoPacketStreamEncoder getResolutionController();

    void attachSession(VideoSession session);

    Collection<VideoSession> getSessions();

    /**
     * Creates a new media session group discriminative with correct implementation.
     * <p>
     * If {@link Settings#STREAMING_DISTRIBUTOR_SUBGROUP_ENABLED streaming distributor subgroup enabled}
     * the {@link com.norvanix.media.distributor2.VideoDistributor subgroup-based video distributor} will be created,
     * the {@link VideoSessionGroup basic video session group} otherwise.
     *
     * @param sourcePacketizer video packetizer
     * @param mediaClient client media client
     * @param codec codec
     * @param name group name
     * @return new instance of media session group for video
     */
    static IVideoDistributor create(VideoPacketStreamEncoder sourcePacketizer, MediaClient mediaClient, Codec codec,
            String name) {

        // The setting is read on every call, so a change applies only to groups created later.
        boolean isSubgroupSupported = Settings.STREAMING_DISTRIBUTOR_SUBGROUP_ENABLED.getValue();

        // A null packetizer means the proxy variant, which forwards frames without re-encoding.
        if (sourcePacketizer == null) {
            return isSubgroupSupported ? new ProxyVideoSubgroupDistributor(null, mediaClient, codec, name)
                    : new ProxyVideoSessionGroup(mediaClient, name);
        } else {
            return isSubgroupSupported ? new VideoDistributor(sourcePacketizer, mediaClient, codec, name)
                    : new VideoSessionGroup(sourcePacketizer, mediaClient, codec, name);
        }
    }

    /**
     * Creates a new media session group discriminative with correct implementation.
     * <p>
     * If {@link Settings#STREAMING_DISTRIBUTOR_SUBGROUP_ENABLED streaming distributor subgroup enabled}
     * the {@link com.norvanix.media.distributor2.VideoDistributor subgroup-based video distributor} will be created,
     * the {@link VideoSessionGroup basic video session group} otherwise.
     *
     * @param mediaClient client media client
     * @param config codec config
     * @param name group name
     * @return new instance of media session group for video
     */
    static IVideoDistributor create(MediaClient mediaClient, RtpVideoConfig config, String name) {
        // A null config yields a proxy group with a null codec.
        if (config != null) {
            VideoPacketStreamEncoder packetizer = new VideoPacketStreamEncoder(mediaClient, config.getCodec());
            // The packetizer is initialised only after the distributor that uses it has been
            // built.
            IVideoDistributor distributor = create(packetizer, mediaClient, config.getCodec(), name);
            packetizer.init(config);
            return distributor;
        } else {
            return create(null, mediaClient, null, name);
        }
    }
}
