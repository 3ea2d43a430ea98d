package com.norvanix.media.transcoder.ffmpeg.test;

/**
 * Encoded sample frames for the transcoder tests. The sample video is not part of this tree:
 * blank placeholders, one empty frame each.
 */
public final class SampleFrames {

    private SampleFrames() {
    }

    /**
     * VP8 frames.
     */
    public static byte[][] loadFrames() {
        return new byte[1][0];
    }

    /**
     * H.264 frames.
     */
    public static byte[][] loadH264Frames() {
        return new byte[1][0];
    }
}
