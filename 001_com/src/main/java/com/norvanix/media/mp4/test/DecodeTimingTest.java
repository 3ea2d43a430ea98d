/*
 * Measures wall-clock time to decode every video sample of an MP4: samples read with mp4parser are
 * converted to Annex B frames and fed to an FFmpeg-backed H264 decoder with a 1/90000 time base,
 * and the elapsed seconds are printed. The timer starts after the file is parsed, so parsing is
 * not counted.
 */
package com.norvanix.media.mp4.test;

import com.norvanix.media.mp4.AnnexBFrameBuilder;
import com.norvanix.media.rtp.frame.payload.video.RtpVideoFrame;
import com.norvanix.media.transcoder.TranscoderException;
import com.norvanix.media.transcoder.DecoderConfig;
import com.norvanix.media.transcoder.DecoderResult;
import com.norvanix.media.transcoder.ffmpeg.FFCodecFactory;
import com.norvanix.media.transcoder.ffmpeg.FFDecoder;
import com.norvanix.media.utils.AVRational;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Sample;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

import org.junit.Test;

/**
 * Decode MP4 video track and measure time to decode
 */
public class DecodeTimingTest {

    @Test
    public void decodeVideoTrack() throws IOException, TranscoderException {
        Movie movie = MovieCreator.build("/home/devuser/Private/work/tmp/2460/santa_test.mp4");
        long start = System.currentTimeMillis();
        for (Track track : movie.getTracks()) {
            if ("vide".equals(track.getHandler())) {
                FFDecoder decoder = FFCodecFactory.createDecoder(new DecoderConfig("H264",
                        new AVRational(1, 90000), true));
                List<Sample> samples = track.getSamples();
                AnnexBFrameBuilder frameBuilder = new AnnexBFrameBuilder();
                long ts = 0;

                for (Sample sample : samples) {
                    byte[] frame = new byte[(int) sample.getSize()];
                    ByteBuffer bb = sample.asByteBuffer();
                    bb.get(frame);
                    RtpVideoFrame rvf = frameBuilder.build(frame, ts, ts);
                    DecoderResult dr = decoder.decode(rvf.getData(true), rvf.getPts(), rvf.getDts(), rvf.getWidth(), rvf.getHeight(), rvf.getFrameType());
                    // Steps of 3000 ticks at the 1/90000 time base give 1/30 s per frame.
                    ts += (3000);
                    if (dr != null) {
                        // Results are released at once since only the timing matters; null results
                        // are skipped.
                        dr.decrementRef();
                    }
                }
                decoder.close();
            }
        }
        long elapsed = System.currentTimeMillis() - start;
        // Milliseconds are divided as a double, so 2350 ms prints 2.35sec.
        System.out.println("Finished in " + ((double) elapsed / 1000) + "sec");
    }
}
