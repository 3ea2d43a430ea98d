/*
 * Checks AnnexBFrameBuilder against a reference conversion: each video sample of an MP4 read with
 * mp4parser is turned into Annex B by the builder and by toStartCodes, and the two byte arrays are
 * compared. On a mismatch both are printed as hex and the loop for that track stops.
 */
package com.norvanix.media.mp4.test;

import com.norvanix.media.mp4.AnnexBFrameBuilder;
import com.norvanix.media.frame.video.h264.NalUtils;
import com.norvanix.media.rtp.frame.payload.video.RtpVideoFrame;
import com.norvanix.media.frame.timing.FrameType;
import com.norvanix.server.rtmfp.util.HexUtil;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Sample;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

import org.bouncycastle.util.Arrays;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.junit.Test;

/**
 * Test converting AVCC format to Annex B format
 */
public class AnnexBConversionTest {

    @Test
    public void compareAnnexB() throws IOException {
        Movie inputMovie = MovieCreator.build("F:\\wcs5_streaming_threads\\h264_rtp_in.mp4");

        for (Track track : inputMovie.getTracks()) {
            if ("vide".equals(track.getHandler())) {
                List<Sample> samples = track.getSamples();
                AnnexBFrameBuilder frameBuilder = new AnnexBFrameBuilder();
                long ts = 0;
                int index = 0;
                int corrupted = 0;
                for (Sample sample : samples) {
                    byte[] frame = new byte[(int) sample.getSize()];
                    ByteBuffer bb = sample.asByteBuffer();
                    bb.get(frame);
                    RtpVideoFrame rvf = frameBuilder.build(frame, ts, ts);
                    byte[] ours = rvf.getData(true);
                    byte[] orig = toStartCodes(frame);

                    boolean iscorrupted = !Arrays.areEqual(orig, ours);
                    if (iscorrupted) {
                        System.out.println("ORIG:" + HexUtil.toHex(orig));
                        System.out.println("OURS:" + HexUtil.toHex(ours));
                    }
                    System.out.println("ts " + ts + " index " + index + " type " + (FrameType.videoFrameKey.equals(rvf.getFrameType()) ? "I" : "P") + " size " + orig.length + " corrupted " + iscorrupted);
                    // Timestamps advance 3000 per sample and are passed as both pts and dts.
                    ts += (3000);
                    index++;
                    // Only the first differing sample per video track is dumped; samples after it
                    // are not checked.
                    if (iscorrupted) break;
                }
            }
        }
    }

    private byte[] toStartCodes(byte[] src) {
        // Output is sized to the input: each four-byte length read by readInt is replaced by the
        // start code, so the result fits only while the start code is at most four bytes.
        byte[] result = new byte[src.length];
        ChannelBuffer lengthPrefixed = ChannelBuffers.wrappedBuffer(src);
        ChannelBuffer annexB = ChannelBuffers.wrappedBuffer(result);
        // wrappedBuffer marks the whole array as already written; resetting the writer index makes
        // writes start at offset 0.
        annexB.writerIndex(0);
        final byte[] startCode = NalUtils.START_CODE;
        // Expects well-formed length-prefixed input; a length past the remaining bytes makes
        // readBytes throw.
        while(lengthPrefixed.readable()) {
            byte[] nal = new byte[lengthPrefixed.readInt()];
            lengthPrefixed.readBytes(nal);
            annexB.writeBytes(startCode);
            annexB.writeBytes(nal);
        }
        return result;
    }

}
