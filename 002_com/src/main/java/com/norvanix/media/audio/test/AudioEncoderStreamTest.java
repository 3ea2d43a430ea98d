/*
 * Feeds an encoder for mpeg4-generic at 48000 Hz with endless 1920-byte blocks of silence, raising
 * the data timestamp by 960 and the event timestamp by 20 on each pass. runEncodingLoop has no
 * @Test and never returns, so it runs only when called directly.
 */
package com.norvanix.media.audio.test;

import com.norvanix.media.audio.encoder.AudioEncoder;
import com.norvanix.media.audio.encoder.AudioEncoderFactory;
import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.CodecMode;
import com.norvanix.media.codec.Codecs;
import com.norvanix.media.test.mock.MockMediaClient;

import java.util.Arrays;

public class AudioEncoderStreamTest {

    public void runEncodingLoop() {
        byte[] data = new byte[1920];
        Arrays.fill(data, (byte)0);

        Codec codec = Codecs.create("test", false, CodecMode.STREAMING).getCodecByNameAndRate("mpeg4-generic", 48000);
        AudioEncoder encoder = AudioEncoderFactory.createEncoder(new MockMediaClient("audio-encoding-test"), codec);
        encoder.init(48000);

        long ts = 960;
        long evTs = 20;
        while (true) {
            encoder.encode(data, 48000, 1, ts, evTs);
            ts += 960;
            evTs += 20;
        }
    }

}
