/*
 * Encodes a WAV file from the configured media directory through an AAC encoder set to 22050 Hz,
 * one channel and 128000 bps. It feeds 2048-byte frames with a 5 ms pause between them and passes
 * as long as no exception escapes, since nothing is asserted on the output.
 */
package com.norvanix.media.codec.audio.ffmpeg.test;

import com.norvanix.media.vod.audio.WavFile;
import com.norvanix.media.codec.CodecException;
import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.audio.AudioSettings;
import com.norvanix.media.codec.audio.aac.AACFactory;
import com.norvanix.sdk.config.Config;
import com.norvanix.sdk.setting.Settings;

import java.io.IOException;

import org.junit.Test;

public class AACICTVDETest {

    @Test
    public void main() throws IOException, CodecException, InterruptedException {

        WavFile wavFile = new WavFile(Config.getFullPath(Settings.MEDIA_DIR.getValue() + "/aacictvde.wav"));

        Codec encoder = AACFactory.create(new AudioSettings(22050, 1, 128000));
        encoder.init();

        // The one buffer is reused for every frame.
        byte[] frame = new byte[2048];
        while (wavFile.hasMore()) {
            wavFile.readInto(frame);

            encoder.encode(frame);
            Thread.sleep(5);
        }
        encoder.close();
    }

}
