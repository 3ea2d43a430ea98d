package com.norvanix.media.codec;

/**
 * Media kind of a codec.
 */
public enum CodecType {
    AUDIO,
    /**
     * BaseCodec defaults to AUDIO, so a video codec has to set VIDEO itself.
     */
    VIDEO
}
