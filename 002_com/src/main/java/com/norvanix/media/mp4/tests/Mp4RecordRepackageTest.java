/*
 * Re-records the video of a file from the record directory through FileRecorder: each sample read
 * by mp4parser is depacketized by Mp4Depacketizer, wrapped in a VideoWriterTask and written, and
 * the recorder is then closed. The recorder writes to a MediaOutput over a default session with an
 * empty Stream, using a 1280x720 resolution and the file template h264_rtp_in_repackaged.mp4.
 */
package com.norvanix.media.mp4.tests;

import com.norvanix.media.codec.video.VideoCodec;
import com.norvanix.media.frame.timing.FrameType;
import com.norvanix.media.frame.video.nal.H264AccessUnit;
import com.norvanix.media.mp4.Mp4Depacketizer;
import com.norvanix.media.output.ffmpeg.FFInitException;
import com.norvanix.media.output.ffmpeg.FileRecordConfig;
import com.norvanix.media.output.ffmpeg.FileRecorder;
import com.norvanix.media.output.ffmpeg.VideoWriterTask;
import com.norvanix.media.codec2.VideoResolution;
import com.norvanix.media.session.MediaOutput;
import com.norvanix.media.session.MediaSession;
import com.norvanix.media.session.SessionFactory;
import com.norvanix.media.transcoder.TranscoderException;
import com.norvanix.sdk.config.Config;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.commons.rmi.data.impl.Stream;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Sample;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.junit.Test;

public class Mp4RecordRepackageTest {

    @Test
    public void recordRepackaged() throws IOException, TranscoderException, FFInitException {
        Movie m = MovieCreator.build(Config.getFullPath(Settings.RECORD_DIR.getValue() + "/h264_rtp_in.mp4"));
        for (Track t : m.getTracks()) {
            if (!"vide".equals(t.getHandler())) {
                continue;
            }

            // mkdirs creates the record directory when it is absent; its false result when the
            // directory already exists is ignored.
            new File(Config.getFullPath(Settings.RECORD_DIR.getValue())).mkdirs();

            MediaSession session = SessionFactory.createDefaultSession("test");
            session.setStream(new Stream());
            MediaOutput ms = new MediaOutput(session);
            FileRecordConfig cfg = new FileRecordConfig();
            cfg.setFileTemplate("h264_rtp_in_repackaged.mp4");
            FileRecorder rec = new FileRecorder(ms, null, new VideoCodec(), cfg);
            // The resolution is configured before init; writeVideo is called only after init, and
            // close only after the last sample.
            rec.getVideoConfig().setVideoResolution(new VideoResolution(1280, 720));
            rec.init();

            List<Sample> s = t.getSamples();

            Mp4Depacketizer depacketizer = new Mp4Depacketizer();
            long ts = 0;
            int index = 0;
            for (Sample smp : s) {
                byte[] b = new byte[(int) smp.getSize()];
                smp.asByteBuffer().get(b);


                H264AccessUnit h264PacketBis = depacketizer.depacketize(b, ts, ts);
                VideoWriterTask vwt = new VideoWriterTask(null, null, h264PacketBis);
                rec.writeVideo(vwt);
                // Timestamps advance by 66 per sample, but the printed ts is already the next
                // sample's value: the first line shows 66 while that sample was sent with 0.
                ts += 66;
                System.out.println("ts "+ts+" index "+index+" type "+(FrameType.videoFrameKey.equals(h264PacketBis.getHeader())?"I":"P"));
                index++;
            }

            // A recorder is built and closed for each video track, and every one uses the same
            // file template.
            rec.close();

        }
    }
}
