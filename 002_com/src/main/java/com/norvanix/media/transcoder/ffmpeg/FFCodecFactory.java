/*
 * Chooses an encoder or decoder implementation from a transcoder mode: QUEUE gives the queue-based
 * class and any other mode gives the native one. The one-argument overloads read the mode from the
 * encoder or decoder mode setting.
 */
package com.norvanix.media.transcoder.ffmpeg;

import com.norvanix.media.transcoder.DecoderConfig;
import com.norvanix.media.transcoder.EncoderConfig;
import com.norvanix.sdk.setting.Settings;

public class FFCodecFactory {

    public static FFEncoder createEncoder(EncoderConfig config) {
        return createEncoder(config, Settings.ENCODER_MODE.getValue());
    }

    public static FFEncoder createEncoder(EncoderConfig config, TranscoderMode mode) {
        // A null mode throws NullPointerException here, because equals is called on it.
        if (mode.equals(TranscoderMode.QUEUE)) {
            return new FFEncoderQueue(config);
        }
        return new FFEncoderNative(config);
    }

    public static FFDecoder createDecoder(DecoderConfig config) {
        return createDecoder(config, Settings.DECODER_MODE.getValue());
    }

    public static FFDecoder createDecoder(DecoderConfig config, TranscoderMode mode) {
        if (mode.equals(TranscoderMode.QUEUE)) {
            return new QueueFFDecoder(config);
        }
        return new FFDecoderNative(config);
    }
}
