package com.norvanix.oam.protocol.logflow;

/**
 * Types of the frames and metric values sent on the metrics log flow. The ordinal is the one-byte
 * type tag written on the wire: the frame kinds first, then each metric of a metric frame.
 */
public enum MetricType {
    /**
     * The declaration order is the wire tag, so inserting or reordering constants changes the byte
     * receivers decode. New values belong at the end.
     */
    KEEP_ALIVE,
    HEADER_RESOURCE,
    STREAM_RESOURCE,
    METRIC_RESOURCE,
    AUDIO_SYNC,
    AUDIO_LOST,
    AUDIO_RATE,
    AUDIO_CODEC,
    VIDEO_WIDTH,
    VIDEO_HEIGHT,
    VIDEO_SYNC,
    VIDEO_PLI,
    VIDEO_NACK,
    VIDEO_LOST,
    VIDEO_RATE,
    VIDEO_FPS,
    VIDEO_CODEC,
    VIDEO_GOP_SIZE,
    VIDEO_K_FRAMES,
    VIDEO_P_FRAMES,
    VIDEO_B_FRAMES;

    /**
     * @return the largest ordinal, so an array of getMax() + 1 entries is indexed by ordinal
     */
    public static int getMax() {
        return values().length - 1;
    }
}
