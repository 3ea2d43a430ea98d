/*
 * Runs MP4 video samples through the RTP path and a decoder: the file is parsed with the project's
 * Mp4Parser, each video sample becomes an Annex B frame pushed into a video packetizer set up with
 * the file's first SPS and PPS, and every frame the packetizer yields is decoded.
 */
package com.norvanix.media.mp4.test;

import com.norvanix.media.mp4.AnnexBFrameBuilder;
import com.norvanix.media.mp4.edit.Mp4Parser;
import com.norvanix.media.mp4.edit.model.Mp4Sample;
import com.norvanix.media.mp4.edit.model.Mp4Movie;
import com.norvanix.media.rtp.frame.MediaFrame;
import com.norvanix.media.rtp.frame.payload.video.RtpVideoFrame;
import com.norvanix.media.rtp.packetizer.PacketizerFactory;
import com.norvanix.media.rtp.packetizer.VideoPacketizer;
import com.norvanix.media.test.mock.MockMediaClient;
import com.norvanix.media.transcoder.TranscoderException;
import com.norvanix.media.transcoder.DecoderConfig;
import com.norvanix.media.transcoder.DecoderResult;
import com.norvanix.media.transcoder.ffmpeg.FFCodecFactory;
import com.norvanix.media.transcoder.ffmpeg.FFDecoder;
import com.norvanix.media.utils.AVRational;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.junit.Test;

/**
 * Decode H264 track
 */
public class H264DecodeTest {

    @Test
    public void decodeH264Track() throws IOException, TranscoderException {
        BufferedInputStream is = new BufferedInputStream(new FileInputStream(new File("/home/devuser/Private/work/tmp/1739/sample3.mp4")));
        Mp4Parser parser = new Mp4Parser();
        parser.parse(is);
        Mp4Movie movie = parser.getMovie();

        MockMediaClient mmc = new MockMediaClient("test");
        VideoPacketizer rtpSession = PacketizerFactory.create(mmc, new RtpVideoFrame(mmc));

        // Only the first sequence and picture parameter sets are used, so the file must contain at
        // least one of each.
        rtpSession.setParameterSets(movie.getAvcConfigBox().getSequenceParameterSets().get(0).array(), movie.getAvcConfigBox().getPictureParameterSets().get(0).array());
        AnnexBFrameBuilder frameBuilder = new AnnexBFrameBuilder();
        FFDecoder decoder = FFCodecFactory.createDecoder(new DecoderConfig("H264", new AVRational(1, 90000), true));

        for (Mp4Sample s : movie.getSamples()) {
            if (s.isVideo()) {
                System.out.println(s);
                // The sample timestamp serves as both pts and dts.
                RtpVideoFrame rvf = frameBuilder.build(s.getData(), s.getTimestamp(), s.getTimestamp());
                System.out.println(rvf);
                rtpSession.push(rvf);
                MediaFrame mf = null;
                // poll is drained until it returns null, so every frame the packetizer has ready
                // is decoded before the next sample is pushed.
                while ((mf = rtpSession.poll()) != null) {
                    DecoderResult dr = decoder.decode(mf.getData(true), mf.getPts(), mf.getDts(), mf.getWidth(), mf.getHeight(), mf.getFrameType());
                    // Non-null results are released right away; decoded pictures are not kept.
                    if (dr != null) {
                        dr.decrementRef();
                    }
                }
            }
        }

    }
}
