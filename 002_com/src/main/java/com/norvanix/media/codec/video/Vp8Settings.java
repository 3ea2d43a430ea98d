package com.norvanix.media.codec.video;

/**
 * VP8 encoder settings.
 */
public final class Vp8Settings {

    /**
     * Partition size limit in bytes, so that a partition fits one RTP packet.
     */
    public static final int VP8_SLICE_SIZE = VideoCodec.MAX_PAYLOAD_SIZE;

    private Vp8Settings() {
    }
}
