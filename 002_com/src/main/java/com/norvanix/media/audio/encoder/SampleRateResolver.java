/*
 * Picks the PCM rate an encoder resamples to: 16000 Hz for a codec named G722, otherwise the
 * codec's own sample rate.
 */
package com.norvanix.media.audio.encoder;

import com.norvanix.media.codec.Codec;

/**
 * Resolve sample rate for audio encoder
 *
 */
public class SampleRateResolver
{
    public static int resolveSampleRate(Codec codec) {
        if ("G722".equals(codec.getName()))
        {
            return 16000;
        } else
        {
            return codec.getSampleRate();
        }
    }
}
