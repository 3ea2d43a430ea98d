package com.norvanix.media.transcoder.ffmpeg.test;

/**
 * Encoded sample frames for the transcoder tests. The sample video is not part of this tree:
 * blank placeholders, a group of three empty frames each (callers index frames 0 to 2).
 */
public final class SampleFrames {

    /**
     * Callers index frames 0 to 2, so changing this count changes what they can read.
     */
    private static final int FRAME_COUNT = 3;

    private SampleFrames() {
    }

    private static byte[][] blank() {
        // Each call returns a new outer array of three zero-length frames, so a caller that
        // changes one result does not affect any other.
        return new byte[FRAME_COUNT][0];
    }

    /**
     * VP8 frames.
     */
    public static byte[][] loadFrames() {
        return blank();
    }

    /**
     * H.264 frames.
     */
    public static byte[][] loadH264Frames() {
        return blank();
    }

    /** Same as {@link #loadFrames()}. */
    public static byte[][] vp8Frames() {
        return loadFrames();
    }

    /** VP8 frames of a second, smaller picture. */
    public static byte[][] vp8AltFrames() {
        return blank();
    }

    /** Same as {@link #loadH264Frames()}. */
    public static byte[][] h264Frames() {
        return loadH264Frames();
    }

    /** Same as {@link #loadH264Frames()}. */
    public static byte[][] getFrames() {
        return loadH264Frames();
    }
}
