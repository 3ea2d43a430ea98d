package com.norvanix.media.rtp;

/**
 * Timing constants of the RTP audio streams: one packet carries 20 ms of audio.
 */
public final class RtpConstants {

    /** Duration of the audio in one RTP packet, in milliseconds. */
    public static final int FRAME_DURATION_MS = 20;

    /** Packet time (SDP a=ptime) that audio is sent and normalised with, in milliseconds. */
    public static final int DEFAULT_PTIME = FRAME_DURATION_MS;

    /**
     * Constants only. At 8000 Hz, one 20 ms packet holds 160 samples.
     */
    private RtpConstants() {
    }
}
