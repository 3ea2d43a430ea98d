/*
 * Measures how long decoding every video track takes. mp4parser supplies the samples,
 * Mp4Depacketizer turns each into an H264AccessUnit, and a fresh H.264 FFDecoder per track decodes
 * them in order and is then closed. The elapsed wall time is printed in seconds.
 */
package com.norvanix.media.mp4.tests;

import com.norvanix.media.frame.video.nal.H264AccessUnit;
import com.norvanix.media.mp4.Mp4Depacketizer;
import com.norvanix.media.transcoder.DecoderConfig;
import com.norvanix.media.transcoder.DecoderResult;
import com.norvanix.media.transcoder.TranscoderException;
import com.norvanix.media.transcoder.ffmpeg.FFCodecFactory;
import com.norvanix.media.transcoder.ffmpeg.FFDecoder;
import com.norvanix.media.utils.AVRational;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Sample;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import java.io.IOException;
import java.util.List;

import org.junit.Test;

public class Mp4DecodeTimingTest {

    @Test
    public void decodeAllFrames() throws IOException, TranscoderException {
        String sourcePath="/home/jdoe/Private/work/tmp/2460/demo_santa_test.mp4";
        Movie m = MovieCreator.build(sourcePath);
        // Timing begins after MovieCreator.build, so file loading is excluded while decoder
        // creation and closing are included.
        long started = System.currentTimeMillis();
        for (Track t : m.getTracks()) {
            if (!"vide".equals(t.getHandler())) {
                continue;
            }

            FFDecoder dec = FFCodecFactory.createDecoder(new DecoderConfig("H264", new AVRational(1, 90000), true));
            List<Sample> s = t.getSamples();

            Mp4Depacketizer depacketizer = new Mp4Depacketizer();
            long ts = 0;
            for (Sample smp : s) {
                byte[] b = new byte[(int) smp.getSize()];
                smp.asByteBuffer().get(b);
                H264AccessUnit h264PacketBis = depacketizer.depacketize(b, ts, ts);
                DecoderResult decoderResult = dec.decode(h264PacketBis.getPayload(true), h264PacketBis.getTimestamp(), h264PacketBis.getSeqNumber(), h264PacketBis.getPayloadType(), h264PacketBis.getClockRate(), h264PacketBis.getHeader());
                // The step is a fixed 3000 per sample, so the sample at index 99 gets timestamp
                // 297000.
                ts += 3000;
                if (decoderResult != null) {
                    decoderResult.decrementRef();
                }
            }
            dec.close();

        }
        // Milliseconds are divided by 1000.0 so the printed time keeps its fraction; for example,
        // 2500 ms prints 2.5.
        double time = (System.currentTimeMillis() - started) / 1000.0;
        System.out.println("Finished in "+time+"sec");
    }
}
