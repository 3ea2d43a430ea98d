package com.norvanix.media.codec.video;

/**
 * H.264 encoder settings.
 */
public final class H264Settings {

    /**
     * Slice size limit in bytes when packetization mode 0 sends every NAL unit in one RTP packet.
     */
    public static final int H264_SLICE_SIZE = VideoCodec.MAX_PAYLOAD_SIZE;

    /**
     * Tied to VideoCodec.MAX_PAYLOAD_SIZE, so both limits change together.
     */
    private H264Settings() {
    }
}
