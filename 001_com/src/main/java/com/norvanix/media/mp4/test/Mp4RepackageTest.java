/*
 * Feeds the video samples of an MP4 in the recording directory through the FileRecorder API to
 * produce a repackaged file. A media session and output adapter are created, the recorder is set
 * to 1280x720 and initialised, then each sample is depacketized into an H264 access unit and
 * written as a VideoWriterTask, and the recorder is closed.
 */
package com.norvanix.media.mp4.test;

import com.norvanix.media.codec.video.VideoCodec;
import com.norvanix.media.frame.video.nal.H264AccessUnit;
import com.norvanix.media.mp4.Mp4Depacketizer;
import com.norvanix.media.output.ffmpeg.FFInitException;
import com.norvanix.media.output.ffmpeg.FileRecordConfig;
import com.norvanix.media.output.ffmpeg.FileRecorder;
import com.norvanix.media.output.ffmpeg.VideoWriterTask;
import com.norvanix.media.frame.timing.FrameType;
import com.norvanix.media.session.MediaSession;
import com.norvanix.media.session.MediaOutput;
import com.norvanix.media.session.SessionManager;
import com.norvanix.media.transcoder.TranscoderException;
import com.norvanix.media.codec2.VideoResolution;
import com.norvanix.sdk.config.Config;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.commons.rmi.data.impl.Stream;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Sample;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

import org.junit.Test;

/**
 * Repackage MP4 using recorder api
 */
public class Mp4RepackageTest {

    @Test
    public void repackageVideo() throws IOException, TranscoderException, FFInitException {
        Movie inputMovie = MovieCreator.build(Config.getFullPath(Settings.RECORD_DIR.getValue() + "/h264_rtp_in.mp4"));

        for (Track track : inputMovie.getTracks()) {

            if ("vide".equals(track.getHandler())) {
                // The record directory is created first so the recorder has somewhere to write its
                // output.
                new File(Config.getFullPath(Settings.RECORD_DIR.getValue())).mkdirs();
                MediaSession session = SessionManager.getInstance().createSession("test");

                // The session gets an empty Stream before the output adapter is built from it.
                session.setStream(new Stream());
                MediaOutput adapter = new MediaOutput(session);
                FileRecordConfig frc = new FileRecordConfig();
                String fileName = "h264_rtp_in_repackaged.mp4";
                frc.setFileTemplate(fileName);
                FileRecorder recorder = new FileRecorder(adapter, null, new VideoCodec(), frc);
                recorder.getVideoConfig().setVideoResolution(new VideoResolution(1280, 720));
                // init comes after the resolution is set, so the configured size is in place
                // before any frame is written.
                recorder.init();

                List<Sample> samples = track.getSamples();

                Mp4Depacketizer frameBuilder = new Mp4Depacketizer();

                int index = 0;
                long ts = 0;

                for (Sample sample : samples) {
                    byte[] frame = new byte[(int) sample.getSize()];
                    ByteBuffer bb = sample.asByteBuffer();
                    bb.get(frame);
                    H264AccessUnit rvf = frameBuilder.depacketize(frame, ts, ts);
                    VideoWriterTask vwt = new VideoWriterTask(null, null, rvf);
                    recorder.writeVideo(vwt);
                    // ts is a long, so the compound assignment truncates each step: 0, 66, 132,
                    // 198, adding 66 rather than 66.67.
                    ts += (1000.0/15);
                    System.out.println("ts " + ts + " index " + index + " type " + (FrameType.videoFrameKey.equals(rvf.getHeader()) ? "I" : "P"));
                    index++;
                }
                // close runs once per video track, after all of its samples have been written.
                recorder.close();
            }
        }
    }
}
