package com.norvanix.media.codec.audio.aac;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.audio.AudioSettings;

import org.junit.Test;

/**
 * The AudioSpecificConfig that Codecs puts into the mpeg4-generic fmtp and SdpProcessor reads back.
 */
public class AacConfigTest {

    @Test
    public void configOfCodec() {
        Codec codec = AACFactory.create(new AudioSettings(44100, 2, 128000));
        // AAC LC, index 4 (44100 Hz), 2 channels
        assertArrayEquals(new byte[]{0x12, 0x10}, AAC.getCodecConfig(codec));
        // Changing the channel count alone changes only the second byte.
        codec.setChannels(1);
        assertArrayEquals(new byte[]{0x12, 0x08}, AAC.getCodecConfig(codec));
    }

    @Test
    public void parseConfig() {
        // Hex text in, settings out. Malformed input gives null rather than an exception.
        AudioSettings settings = AACUtils.parseConfig("1190");
        assertEquals(48000, settings.getSampleRate());
        assertEquals(2, settings.getChannels());
        // explicit 24-bit frequency after index 15: 17 80 0f a0 10 is 8000 Hz, 2 ch
        settings = AACUtils.parseConfig("17800fa010");
        assertEquals(8000, settings.getSampleRate());
        assertEquals(2, settings.getChannels());
        // A single byte is too short for a config.
        assertNull(AACUtils.parseConfig("12"));
        // Non-hex digits.
        assertNull(AACUtils.parseConfig("zz10"));
        // index 13 is reserved
        assertNull(AACUtils.parseConfig("1690"));
    }
}
