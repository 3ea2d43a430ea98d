package com.norvanix.media.tables;

/**
 * One part of the audio watermark (16-bit LPCM, 48000 Hz, mono) that AudioWatermark joins. The
 * watermark audio is not part of this tree: blank placeholder, 10 ms of silence.
 */
public final class CoefficientTable7 {

    /**
     * The length of 960 equals 10 ms of mono 16-bit audio at 48000 Hz.
     */
    public static final byte[] coefficients = new byte[960];

    private CoefficientTable7() {
    }
}
