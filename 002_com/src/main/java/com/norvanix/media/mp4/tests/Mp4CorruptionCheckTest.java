/*
 * Checks Mp4Depacketizer against a reference conversion: for each video track read by mp4parser,
 * every sample is depacketized and its payload compared byte for byte with toAnnexB applied to the
 * same sample. Each sample's index, frame type and size are printed. At the first mismatch both
 * byte arrays are dumped in hex and that track's loop stops.
 */
package com.norvanix.media.mp4.tests;

import com.norvanix.media.frame.timing.FrameType;
import com.norvanix.media.frame.video.h264.NalUtils;
import com.norvanix.media.frame.video.nal.H264AccessUnit;
import com.norvanix.media.mp4.Mp4Depacketizer;
import com.norvanix.server.rtmfp.util.HexUtil;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Sample;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import java.io.IOException;
import java.util.List;

import org.bouncycastle.util.Arrays;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.junit.Test;

public class Mp4CorruptionCheckTest {

    @Test
    public void checkCorruption() throws IOException {
        String sourcePath="F:\\wcs5_streaming_threads\\h264_rtp_in.mp4";
        Movie m = MovieCreator.build(sourcePath);
        for (Track t : m.getTracks()) {
            if (!"vide".equals(t.getHandler())) {
                continue;
            }
            List<Sample> s = t.getSamples();

            Mp4Depacketizer depacketizer = new Mp4Depacketizer();
            long ts = 0;
            boolean corrupted = false;
            int i = 0;
            int fps = 0;
            for (Sample smp : s) {
                byte[] b = new byte[(int) smp.getSize()];
                smp.asByteBuffer().get(b);
                H264AccessUnit h264PacketBis = depacketizer.depacketize(b, ts, ts);
                byte[] ours = h264PacketBis.getPayload(true);
                byte[] orig = toAnnexB(b);
                corrupted = !Arrays.areEqual(orig, ours);
                if (corrupted) {
                    System.out.println("ORIG:"+HexUtil.toHex(orig));
                    System.out.println("OURS:"+HexUtil.toHex(ours));
                }
                System.out.println("ts "+ts+" index "+i+" type "+ (FrameType.videoFrameKey.equals(h264PacketBis.getHeader())?"I":"P")+" size "+orig.length+" corrupted "+corrupted);
                if (corrupted) {
                    break;
                }
                // Timestamps advance by a fixed 3000 per sample, regardless of the track's real
                // durations.
                ts += 3000;
                i++;
            }
        }
    }

    /**
     * Input is read as repeated 4-byte big-endian lengths, each followed by its NAL unit, and each
     * length prefix is replaced by START_CODE. For example, 00 00 00 05 followed by five bytes
     * becomes the start code followed by those five bytes. The result keeps the input's length,
     * which fits exactly when START_CODE is four bytes long.
     */
    private byte[] toAnnexB(byte[] b) {
        byte[] annexb = new byte[b.length];
        ChannelBuffer src = ChannelBuffers.wrappedBuffer(b);
        ChannelBuffer dst = ChannelBuffers.wrappedBuffer(annexb);
        // wrappedBuffer places the writer index at the end of the array, so it is reset to write
        // from the start.
        dst.writerIndex(0);
        byte[] startCode = NalUtils.START_CODE;
        while (src.readable()) {
            int nalLength = src.readInt();
            byte[] nal = new byte[nalLength];
            src.readBytes(nal);
            dst.writeBytes(startCode);
            dst.writeBytes(nal);
        }
        return annexb;
    }
}
