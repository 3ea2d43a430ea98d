/*
 * Checks that an Opus codec built while opus_formats holds three semicolon-separated entries
 * offers exactly those three formats. An entry with "=" keeps its value, a bare name keeps a null
 * value, and a name that is not listed gives no format at all.
 */
package com.norvanix.media.codec.audio.opus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.norvanix.media.codec.Codec;
import com.norvanix.sdk.setting.Settings;

import org.junit.Test;

/**
 * The fmtp parameters an Opus codec offers come from the opus_formats setting.
 */
public class OpusFormatsTest {

    @Test
    public void formatsFromSetting() {
        // The setting is global, so its old value is saved here and put back in the finally block,
        // keeping these formats out of later tests.
        String old = Settings.OPUS_FORMATS.getValue();
        Settings.OPUS_FORMATS.setValue("minptime=10; useinbandfec=1;stereo");
        try {
            Codec opus = new com.norvanix.media.codec.audio.opus.x8664.Opus();
            assertEquals(3, opus.getFormats().size());
            assertEquals("10", opus.getFormatByName("minptime").getValue());
            assertEquals("1", opus.getFormatByName("useinbandfec").getValue());
            assertNull(opus.getFormatByName("stereo").getValue());
            assertNull(opus.getFormatByName("usedtx"));
        } finally {
            Settings.OPUS_FORMATS.setValue(old);
        }
    }
}
