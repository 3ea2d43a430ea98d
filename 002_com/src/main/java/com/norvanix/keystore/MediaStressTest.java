/*
 * Runs a ten-second load test with four background threads exercising media components of a server
 * started in-process. One thread decodes VP8 frames, one encodes H.264 frames, one repeatedly
 * creates, uses and closes AAC encoders, and one repeatedly builds and closes file recorders. The
 * threads share the static random generator, used for sleeps of 0 to 9 ms between passes, and the
 * static logger. The test method starts them 10 ms apart, then waits out TEST_DURATION_MS. It
 * asserts nothing and does not stop the threads, so failures show up only as log or console
 * output.
 */
package com.norvanix.keystore;

import com.norvanix.media.codec.CodecException;
import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.audio.AudioSettings;
import com.norvanix.media.codec.audio.aac.AACFactory;
import com.norvanix.media.codec.video.VideoCodec;
import com.norvanix.media.frame.timing.FrameType;
import com.norvanix.media.image.BasePictureCache;
import com.norvanix.media.output.ffmpeg.FileRecordConfig;
import com.norvanix.media.output.ffmpeg.FileRecorder;
import com.norvanix.media.session.MediaOutput;
import com.norvanix.media.session.MediaSession;
import com.norvanix.media.codec2.VideoResolution;
import com.norvanix.media.test.mock.MockIClient;
import com.norvanix.media.test.mock.MockMediaClient;
import com.norvanix.media.test.mock.MockMediaSession;
import com.norvanix.media.transcoder.DecoderConfig;
import com.norvanix.media.transcoder.DecoderResult;
import com.norvanix.media.transcoder.DecoderVideoResolution;
import com.norvanix.media.transcoder.EncoderConfig;
import com.norvanix.media.transcoder.TranscoderConfig;
import com.norvanix.media.transcoder.ffmpeg.FFCodecFactory;
import com.norvanix.media.transcoder.ffmpeg.FFDecoder;
import com.norvanix.media.transcoder.ffmpeg.FFEncoder;
import com.norvanix.media.transcoder.ffmpeg.test.SampleFrames;
import com.norvanix.media.utils.AVRational;
import com.norvanix.sdk.client.MediaClient;
import com.norvanix.sdk.config.Config;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.Server;
import com.norvanix.server.commons.rmi.data.impl.Stream;

import java.io.File;
import java.io.IOException;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MediaStressTest {

    private static Logger logger = LoggerFactory.getLogger(MediaStressTest.class);

    private static final Random random = new Random();

    /**
     * Wall-clock time the test method waits after starting the threads, 10 seconds.
     */
    private static final long TEST_DURATION_MS = 10_000;

    @BeforeClass
    public static void startServer() throws IOException {
        // Starts the server with no command-line arguments, once before the tests in this class
        // run.
        Server.main(new String[0]);
    }

    @Test
    public void runAllMediaThreads() throws InterruptedException {
        DecodeThread dt = new DecodeThread();
        dt.start();
        // These pauses stagger the thread start-ups by about 10 ms each.
        Thread.sleep(10);

        EncodeThread et = new EncodeThread();
        et.start();
        Thread.sleep(10);

        AacEncodeThread aet = new AacEncodeThread();
        aet.start();
        Thread.sleep(10);

        RecordThread rt = new RecordThread();
        rt.start();


        long startTime = System.currentTimeMillis();
        // Polls in 50 ms steps until 10 000 ms have passed since the last thread was started.
        while (System.currentTimeMillis() - startTime < TEST_DURATION_MS) {
            Thread.sleep(50);
        }
    }

    private class AacEncodeThread extends Thread{
        @Override
        public void run() {
            // Each pass builds a fresh mono 48 kHz 128 kbps AAC encoder, encodes one 2048-byte
            // buffer filled with the value 1, and closes the encoder. The load is therefore in
            // creating and closing encoders, not in sustained encoding.
            while(true) {
                AudioSettings aacSettings = new AudioSettings();
                aacSettings.setChannels(1);
                aacSettings.setSampleRate(48000);
                aacSettings.setBitrate(128000);
                Codec aacEnc = AACFactory.create(aacSettings);
                aacEnc.init();
                byte[] data = new byte[2048];
                for (int i = 0; i < data.length;i++) {
                    data[i] = 1;
                }
                try {
                    aacEnc.encode(data);
                } catch (CodecException e) {
                    logger.error("Codec closed");
                }
                aacEnc.close();
                try {
                    Thread.sleep(random.nextInt(10));
                } catch (InterruptedException e) {
                    logger.error("AAC thread failed!");
                    // Only an interrupt during the sleep ends this thread.
                    break;
                }
            }
        }
    }

    private class RecordThread extends Thread{


        @Override
        public void run() {
            // Counter that makes each recorder's file name distinct: test_rec_allocation0.mp4,
            // test_rec_allocation1.mp4, and so on.
            int i = 0;
            while (true) {
                try {
                    FileRecorder recorder = createRecorder(i);
                    recorder.init();
                    recorder.close();
                    i++;
                    Thread.sleep(random.nextInt(10));
                } catch (Exception e) {
                    System.out.println("Failed to init writer");
                    e.printStackTrace();
                }
            }
        }

        private FileRecorder createRecorder(int i) throws Exception {
            // Creates the recording directory, resolved through Config.getFullPath, on every call
            // before the recorder is built.
            new File(Config.getFullPath(Settings.RECORD_DIR.getValue())).mkdirs();

            AudioSettings aacSettings = new AudioSettings();
            aacSettings.setChannels(1);
            aacSettings.setSampleRate(48000);
            aacSettings.setBitrate(128000);
            Codec aacEnc = AACFactory.create(aacSettings);

            VideoCodec vp8 = new VideoCodec();

            System.out.println("Creating FileFFOutputWriter");
            // Builds a mock client, a media client and a session, then links a Stream named test
            // to the session by its id, so MediaOutput has a session to be built on.
            MockIClient client = new MockIClient("test");
            MediaClient memory = new MockMediaClient("test");
            memory.getWCSClient().setClientAndSendNotification(client);
            MediaSession session = new MockMediaSession(memory);
            Stream stream = new Stream();
            stream.setName("test");
            stream.setMediaSessionId(session.getId());
            session.setStream(stream);
            session.getMediaClient().getWCSClient();
            session.getMediaClient().getWCSClient().getClient();
            session.getMediaClient().getWCSClient().getClient().getClientId();
            MediaOutput mediaOutput = new MediaOutput(session);

            FileRecordConfig config = new FileRecordConfig();
            // The template embeds the counter from run(); for example, i = 3 gives
            // test_rec_allocation3.mp4.
            config.setFileTemplate("test_rec_allocation" + i + ".mp4");
            FileRecorder recorder = new FileRecorder(mediaOutput, aacEnc, vp8, config);

            // The 320x240 video resolution is set on the recorder's own video config after
            // construction.
            recorder.getVideoConfig().setVideoResolution(new VideoResolution(320, 240));
            return recorder;
        }
    }

    private class EncodeThread extends Thread{

        @Override
        public void run() {
            // Both raw frames are fetched once and reused for every encode call.
            DecoderResult bigVideoFrame = BasePictureCache.getInstance().getBaseCopy(new DecoderVideoResolution(640, 480));
            DecoderResult smallVideoFrame = BasePictureCache.getInstance().getBaseCopy(new DecoderVideoResolution(320, 240));

            long timecode = 3000;
            long frameNumber = 0;

            // The encoder is configured for 640x480 H.264 with a 1/90000 time base. Even-numbered
            // passes feed it the 320x240 frame and odd ones the 640x480 frame, so the input size
            // alternates on every call.
            FFEncoder encoder = FFCodecFactory.createEncoder(new EncoderConfig("H264",
                    new AVRational(1, 90000), 640, 480, false, true));
            while (true) {
                try {
                    if (frameNumber % 2 == 0) {
                        encoder.encode(smallVideoFrame);
                    } else {
                        encoder.encode(bigVideoFrame);
                    }
                    frameNumber++;
                    timecode += 3000;
                    Thread.sleep(random.nextInt(10));
                } catch (Exception e) {
                    logger.error("Encoding thread failed ", e);
                    break;
                }
            }
        }
    }

    private class DecodeThread extends Thread{

        @Override
        public void run() {
            // Only the first frame of each sample set is used.
            byte[][] bigVideoFrame = SampleFrames.vp8Frames();
            byte[][] smallVideoFrame = SampleFrames.vp8AltFrames();

            long timecode = 3000;
            long frameNumber = 0;

            FFDecoder decoder = FFCodecFactory.createDecoder(new DecoderConfig("VP8",
                    TranscoderConfig.SAMPLE_AV_RATIONAL, true));
            while (true) {
                try {
                    if (frameNumber % 2 == 0) {
                        // Even passes decode the first vp8Frames sample and odd passes the first
                        // vp8AltFrames sample. The same timecode goes in as both time arguments
                        // and grows by 3000 per pass: 3000, 6000, 9000.
                        decoder.decode(bigVideoFrame[0], timecode, timecode, 0, 0,
                                FrameType.videoFrameDelta);
                    } else {
                        decoder.decode(smallVideoFrame[0], timecode, timecode, 0, 0,
                                FrameType.videoFrameDelta);
                    }
                    frameNumber++;
                    timecode += 3000;
                    Thread.sleep(random.nextInt(10));
                } catch (Exception e) {
                    // As in the encode thread, any exception, an interrupt included, is logged and
                    // ends the loop.
                    logger.error("Decoder thread failed ", e);
                    break;
                }
            }
        }
    }

}
