/*
 * Stress-tests audio transcoding by starting the server once, then running two threads that each
 * loop forever, building a fresh resampler, Speex decoder and AAC encoder on every pass. Each pass
 * pushes every frame of one shared list through decode, resample and encode. The three objects are
 * initialised before use and closed after each pass. The class is ignored, so normal test runs
 * skip it.
 */
package com.norvanix.keystore;

import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.CodecException;
import com.norvanix.media.codec.audio.AudioSettings;
import com.norvanix.media.codec.audio.aac.AACFactory;
import com.norvanix.media.codec.audio.speex2.SpeexFactory;
import com.norvanix.media.transcoder.audio.resample.Resampler;
import com.norvanix.media.transcoder.audio.resample.ResamplerFactory;
import com.norvanix.server.Server;

import java.io.IOException;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Ignore;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Ignore
public class AudioCodecTest {
    private static Logger log = LoggerFactory.getLogger(AudioCodecTest.class);

    /**
     * Runs once before any test in the class, calling the server entry point with no arguments.
     */
    @BeforeClass
    public static void startServer() throws IOException {
        Server.main(new String[0]);
    }

    @Test
    public void testConcurrentTranscode() throws InterruptedException {
        List<byte[]> frames = EncodedKeyTable.loadKeys();
        Thread curThread = null;
        // Both threads read the same frames list and share no other state.
        for (int h = 0; h < 2; h ++) {
            curThread = new Thread(()-> {
                while (true) {
                    // Everything is rebuilt on each pass of the endless loop, so open and close
                    // run over and over while the other thread does the same.
                    Resampler r1 = ResamplerFactory.createResampler(16000.0f, 44100.0f);

                    Codec speexDecoup = SpeexFactory.newSpeexCodec();

                    Codec aaCodecEncoup = AACFactory.create(new AudioSettings());
                    aaCodecEncoup.init();

                    speexDecoup.init();

                    for (byte[] frame : frames) {
                        try {
                            // The Speex output is resampled from 16000 to 44100 before AAC
                            // encoding, and the encoded result is discarded.
                            aaCodecEncoup.encode(r1.resample(speexDecoup.decode(frame)));
                        } catch (CodecException e) {
                            e.printStackTrace();

                            // This leaves only the frame loop, so the codecs below are still
                            // closed and a new pass begins.
                            break;
                        }
                    }

                    speexDecoup.close();
                    aaCodecEncoup.close();
                    r1.close();
                }
            });
            // Once the loop ends, curThread refers to the second thread, which is the only one
            // joined.
            curThread.start();
        }
        curThread.join();// the worker threads loop forever, so this never returns
    }
}
