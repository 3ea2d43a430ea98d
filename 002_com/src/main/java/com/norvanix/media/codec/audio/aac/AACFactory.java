package com.norvanix.media.codec.audio.aac;

import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.audio.AudioSettings;

/**
 * Each call returns a new codec; nothing is cached or shared.
 */
public class AACFactory {

    /**
     * A new, not yet opened AAC codec for these settings.
     */
    public static Codec create(AudioSettings settings) {
        return new AAC(settings);
    }
}
