/*
 * Integration tests for FileRecorder rotation and file naming, driven by FileRecorderDataInjector
 * instead of a live publisher. A server is started once and a mock client publishes a stream. Each
 * test builds a fresh media session and recorder through createInjector, writes synthetic frames
 * over a span of media time, closes the recorder and checks the list of recorded files. Time here
 * is the media time carried in frame timestamps, so tens of seconds of recording are written
 * without any sleep; only the file-count checks poll.
 */
package com.norvanix.recording;

import com.norvanix.directpublish.test.WaitHelper;
import com.norvanix.media.session.MediaSession;
import com.norvanix.media.session.MediaOutput;
import com.norvanix.media.session.SessionFactory;
import com.norvanix.media.codec.CodecMode;
import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.video.VideoCodec;
import com.norvanix.media.codec.Codecs;
import com.norvanix.media.codec.audio.AudioSettings;
import com.norvanix.media.codec.audio.aac.AACFactory;
import com.norvanix.media.output.ffmpeg.FileRecordConfig;
import com.norvanix.media.output.ffmpeg.FileRecorder;
import com.norvanix.media.output.ffmpeg.VideoConfig;
import com.norvanix.media.test.mock.MockMediaClient;
import com.norvanix.media.test.mock.MockPublisher;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.Server;
import com.norvanix.server.commons.rmi.data.impl.Stream;
import com.norvanix.server.commons.rmi.data.impl.StreamStatus;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileRecorderTest {

    /**
     * Name templates; the duration template uses '-' as separator, which testFileNamesTimestamps
     * relies on when splitting file names.
     */
    private static final String templateDuration = "{streamName}-{startTime}-{endTime}-{duration}";
    private static final String templateTime = "{startTime}_{endTime}_{streamName}_{mediaSessionId}_{audioCodec}_{videoCodec}";
    private static final String templateEndTime = "{endTime}_{streamName}_{mediaSessionId}_{audioCodec}_{videoCodec}";
    private static Logger LOG;
    private static final String STREAM_NAME = "streamName";

    private static MockMediaClient mockClient;

    /**
     * Starts the server in-process and waits one second before the mock client registers a
     * publisher for STREAM_NAME, the same name later set on each test stream.
     */
    @BeforeClass
    public static void startServer() throws IOException, InterruptedException {
        Server.main(new String[0]);
        LOG = LoggerFactory.getLogger("FileFFOutputWriterTest");
        Thread.sleep(1000L);
        mockClient = new MockMediaClient("FileFFOutputWriterTest");
        final MockPublisher callback = new MockPublisher(STREAM_NAME);
        mockClient.setClientAndSendNotification(callback);
    }

    /**
     * Test record rotation with different templates (proper rotation, in proper time)
     * @throws Exception
     */
    @Test
    public void testRecordRotation() throws Exception {
        // A 30 s rotation over 80 s of media gives ceil(80 / 30) = 3 expected files; gopMs is
        // rotation plus one second, 31000 ms.
        final int rotation = 30;
        final int duration = 80;

        FileRecordConfig frc = new FileRecordConfig();
        frc.setRotation(String.valueOf(rotation));
        frc.setFileTemplate(templateTime);
        final FileRecorder fileRecorder = recordFor(frc, duration * 1000, (rotation + 1) * 1000);
        waitForRecordedFiles(rotation, duration, fileRecorder);

        for (String filename: fileRecorder.getRecordedFiles()) {
            LOG.info("Recorded file " + filename);
            Assert.assertTrue(new File(filename).exists());
            // Each name must end in 'null_' followed by one digit from 1 to 9 before '.mp4'.
            Assert.assertTrue(Pattern.matches(".*null_[1-9].mp4$", filename));
        }

        // Repeated on a new recorder with a template that starts with {endTime}, under the same
        // expectations.
        FileRecordConfig frc2 = new FileRecordConfig();
        frc2.setFileTemplate(templateEndTime);
        frc2.setRotation(String.valueOf(rotation));
        final FileRecorder fileRecorder2 = recordFor(frc2, duration * 1000, (rotation + 1) * 1000);

        waitForRecordedFiles(rotation, duration, fileRecorder2);
        for (String filename: fileRecorder2.getRecordedFiles()) {
            LOG.info("Recorded file " + filename);
            Assert.assertTrue(new File(filename).exists());
            Assert.assertTrue(Pattern.matches(".*null_[1-9].mp4$", filename));
        }
    }

    /**
     * Expects ceil(duration / rotation) files and polls the recorder's list until it reaches that
     * size or the 6000 limit passes, then asserts the count so a timeout fails the test.
     */
    private void waitForRecordedFiles(int rotationSeconds, double durationSeconds, FileRecorder fileRecorder) throws InterruptedException {
        final int expectedFiles = (int) Math.ceil(durationSeconds / rotationSeconds);
        final List<String> recordedFiles = fileRecorder.getRecordedFiles();
        WaitHelper.waitUntil(() -> recordedFiles.size() == expectedFiles, 6000L);
        Assert.assertEquals(expectedFiles, fileRecorder.getRecordedFiles().size());
    }

    /**
     * Writes interleaved audio and video up to recordUntil ms with key frames spaced by gopMs,
     * then closes the recorder before returning it.
     */
    private FileRecorder recordFor(FileRecordConfig frc, long recordUntil, long gopMs) throws Exception {
        FileRecorderDataInjector fileRecorderDataInjector = createInjector(frc);
        FileRecorder fileRecorder = fileRecorderDataInjector.getFileRecorder();
        fileRecorderDataInjector.writeInterleaved(recordUntil, gopMs);
        //Stop the recorder
        fileRecorder.close();
        return fileRecorder;
    }

    /**
     * Test new record request
     * @throws Exception
     */
    @Test
    public void testNewRecordRequest() throws Exception {
        // The rotation is longer than the first 10 s written, so only the new record request
        // splits the first file.
        final int rotation = 20; //seconds

        FileRecordConfig frc = new FileRecordConfig();
        frc.setRotation(String.valueOf(rotation));
        FileRecorderDataInjector fileRecorderDataInjector = createInjector(frc);
        FileRecorder fileRecorder = fileRecorderDataInjector.getFileRecorder();
        fileRecorderDataInjector.writeInterleaved(10000, (rotation + 1) * 1000);

        //New record request
        FileRecordConfig frc2 = new FileRecordConfig();
        frc2.setFileTemplate("test");
        // Requests a new record with template 'test' mid-stream; writing then continues from the
        // 10000 ms cursor to 40000 ms, because the same injector keeps its position.
        fileRecorder.requestStartNewRecord(frc2);
        fileRecorderDataInjector.writeInterleaved(40000, (rotation + 1) * 1000);

        //Stop the recorder
        fileRecorder.close();

        final List<String> recordedFiles = fileRecorder.getRecordedFiles();
        // Two files are expected, and the second must carry the new template name.
        WaitHelper.waitUntil(() -> recordedFiles.size() == 2, 6000L);
        Assert.assertEquals(2, recordedFiles.size());
        Assert.assertTrue(recordedFiles.get(1).contains("test"));
    }

    /**
     * Test {duration}, {startTime} and {endTime} in file name.
     * Duration should equal end time minus start time.
     * Current file start time is expected to be
     * greater than previous file end time.
     * @throws Exception
     */
    @Test
    public void testFileNamesTimestamps() throws Exception {
        // 5 s rotation over the 50 s of media written below.
        final int rotation = 5;

        FileRecordConfig frc = new FileRecordConfig();
        frc.setRotation(String.valueOf(rotation));
        frc.setFileTemplate(templateDuration);
        FileRecorderDataInjector fileRecorderDataInjector = createInjector(frc);
        FileRecorder fileRecorder = fileRecorderDataInjector.getFileRecorder();
        // Video starts at frame index 2, so the first video timestamp is 666 ms, which the first
        // file's start time is checked against.
        fileRecorderDataInjector.setVideoFrameIndex(2);
        // Initialised here because writeAudioUntil and writeVideoUntil, unlike writeInterleaved,
        // do not call init themselves.
        fileRecorder.init();
        // Each pass writes audio and then video up to i seconds, so both tracks advance in
        // one-second steps; gopMs 1000 forces a key frame whenever more than a second has passed
        // since the last one.
        for (int i = 1; i <= 50; i++) {
            fileRecorderDataInjector.writeAudioUntil(i * 1000);
            fileRecorderDataInjector.writeVideoUntil(i * 1000, 1000);
        }
        fileRecorder.close();
        String[] previousNameTimestamps = null;
        for (String filename: fileRecorder.getRecordedFiles()) {
            // With templateDuration the name splits on '-' into stream name, start time, end time
            // and duration; the duration part is cut at its first '_' before parsing.
            final String[] timestamps = new File(filename).getName().split("-");
            long startTime = Integer.parseInt(timestamps[1]);
            long endTime = Integer.parseInt(timestamps[2]);
            long duration = Integer.parseInt(timestamps[3].split("_")[0]);
            // For example, name parts 666, 5666 and 5000 pass, since 5666 - 666 = 5000.
            Assert.assertTrue(endTime - startTime == duration);
            if (previousNameTimestamps == null) {
                //First file start time should be the time of video frame index 2 (2 * 333 ms)
                Assert.assertEquals(333 * 2, startTime);
                previousNameTimestamps = timestamps;
            } else {
                //Start time should be greater than previous file end time
                Assert.assertTrue(Integer.parseInt(previousNameTimestamps[2]) < startTime);
                previousNameTimestamps = timestamps;
            }
        }
    }

    private FileRecorderDataInjector createInjector(FileRecordConfig frc) throws Exception {
        // Audio codec with the configured sample rate and channels and a bitrate of 0, set both on
        // the session and on the recorder.
        final Codec audioCodec = AACFactory.create(new AudioSettings(
                Settings.RECORD_AUDIO_CODEC_SAMPLE_RATE.getValue(),
                Settings.RECORD_AUDIO_CODEC_CHANNELS.getValue(),
                0));
        final VideoCodec videoCodec = new VideoCodec();
        final MediaSession mediaSession = SessionFactory.createDefaultSession(
                UUID.randomUUID().toString());
        final Codecs codecs = Codecs.create(null, true, CodecMode.STREAMING);
        // The session is pre-initialised as WebRTC for the mock client with streaming codecs; the
        // stream is then marked published and PUBLISHING with both audio and video.
        mediaSession.preInitialize(mockClient, "WebRTC", false,
                false, null, codecs,
                null, false, false, false, null);

        final Stream stream = new Stream();
        stream.setName(STREAM_NAME);
        stream.setPublished(true);
        stream.setMediaSessionId(mediaSession.getId());
        stream.setStatus(StreamStatus.PUBLISHING);
        stream.setHasAudio(true);
        stream.setHasVideo(true);

        mediaSession.setStream(stream);
        mediaSession.getAudioSession().setAudioCodec(audioCodec);

        final MediaOutput mediaOutput = new MediaOutput(mediaSession);
        FileRecorder fileRecorder = new FileRecorder(mediaOutput, audioCodec, videoCodec, frc);

        // The recorder's video config is sized 640x480 to match the width and height at which the
        // injector decodes frames.
        int width = 640;
        int height = 480;
        final VideoConfig videoConfig = fileRecorder.getVideoConfig();
        videoConfig.setWidth(width);
        videoConfig.setHeight(height);

        // Constructing the injector runs its init, so the audio payload and video encoder exist
        // before any write.
        return new FileRecorderDataInjector(mockClient, fileRecorder, width, height);

    }


}
