package com.norvanix.media.tables;

/**
 * One part of the audio watermark (16-bit LPCM, 48000 Hz, mono) that AudioWatermark joins. The
 * watermark audio is not part of this tree: blank placeholder, 10 ms of silence.
 */
public final class ByteTable17 {

    /**
     * 960 bytes per part; n parts joined give n × 10 ms of audio.
     */
    public static final byte[] values = new byte[960];

    private ByteTable17() {
    }
}
