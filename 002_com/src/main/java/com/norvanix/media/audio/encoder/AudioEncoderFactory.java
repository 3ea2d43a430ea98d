/*
 * Chooses which AudioEncoder implementation handles a codec. AAC ("mpeg4-generic") goes to
 * AacEncoder only while Settings.USE_NEW_AAC_ENCODER is on. With that switch off, AAC falls
 * through to PcmAudioEncoder like every other codec. The overloads differ in whether a frame
 * multiplier is passed on, and the last one also routes "opus" to FloatAudioEncoder when withOpus
 * is true.
 */
package com.norvanix.media.audio.encoder;

import com.norvanix.media.codec.Codec;
import com.norvanix.sdk.client.MediaClient;
import com.norvanix.sdk.setting.Settings;

public class AudioEncoderFactory {

    public static AudioEncoder createEncoder(MediaClient client, Codec codec) {
        if ("mpeg4-generic".equals(codec.getName()) && Settings.USE_NEW_AAC_ENCODER.getValue()) {
            return new AacEncoder(client, codec);
        } else {
            return new PcmAudioEncoder(client, codec);
        }
    }

    public static AudioEncoder createEncoder(MediaClient client, Codec codec, int frameMultiplier) {
        if ("mpeg4-generic".equals(codec.getName()) && Settings.USE_NEW_AAC_ENCODER.getValue()) {
            return new AacEncoder(client, codec, frameMultiplier);
        } else {
            return new PcmAudioEncoder(client, codec, frameMultiplier);
        }
    }

    public static AudioEncoder createEncoder(MediaClient client, Codec codec, int frameMultiplier, boolean withOpus) {
        if ("mpeg4-generic".equals(codec.getName()) && Settings.USE_NEW_AAC_ENCODER.getValue()) {
            return new AacEncoder(client, codec, frameMultiplier);
        } else if (withOpus && "opus".equals(codec.getName())) {
            return new FloatAudioEncoder(client, codec, frameMultiplier);
        } else {
            return new PcmAudioEncoder(client, codec, frameMultiplier);
        }
    }
}
