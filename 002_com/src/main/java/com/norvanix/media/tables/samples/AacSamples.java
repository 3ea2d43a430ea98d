package com.norvanix.media.tables.samples;

/**
 * 16-bit PCM samples that the AAC tests encode in a loop. The sample audio is not part of this
 * tree: blank placeholder, one 2048-byte frame of silence.
 */
public final class AacSamples {

    /**
     * The frame is 2048 bytes, which is 1024 16-bit samples; the length must stay even so no
     * sample is split.
     */
    public static final byte[] bytes = new byte[2048];

    private AacSamples() {
    }
}
