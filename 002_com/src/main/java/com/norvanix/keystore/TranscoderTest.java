/*
 * Checks that the FFmpeg-based transcoder can decode sample VP8 and H.264 frames and encode a raw
 * 640x480 frame to VP8 and H.264. Tests cover both the JNI and QUEUE TranscoderMode and both the
 * FF and OPENH264 backends. Before any test, the class launches the external transcoder_router
 * program with the core and worker router URIs from Settings and starts the server's process
 * pinger; after all tests, it destroys that process. Decode tests feed each sample frame with
 * timecodes 1000, 2000, and so on, closing every result through try-with-resources. Encode tests
 * advance one raw frame's timecode twice by 3000 ticks and assert that non-empty packet data comes
 * back.
 */
package com.norvanix.keystore;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.norvanix.media.frame.timing.FrameType;
import com.norvanix.media.image.BasePictureCache;
import com.norvanix.media.transcoder.DecoderConfig;
import com.norvanix.media.transcoder.DecoderResult;
import com.norvanix.media.transcoder.DecoderVideoResolution;
import com.norvanix.media.transcoder.EncoderConfig;
import com.norvanix.media.transcoder.TranscoderConfig;
import com.norvanix.media.transcoder.TranscoderException;
import com.norvanix.media.transcoder.TranscoderResult;
import com.norvanix.media.transcoder.ffmpeg.FFCodecFactory;
import com.norvanix.media.transcoder.ffmpeg.FFDecoder;
import com.norvanix.media.transcoder.ffmpeg.FFEncoder;
import com.norvanix.media.transcoder.ffmpeg.TranscoderMode;
import com.norvanix.media.transcoder.ffmpeg.test.SampleFrames;
import com.norvanix.media.utils.AVRational;
import com.norvanix.media.utils.ClockUtils;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.Server;
import com.norvanix.server.commons.util.Utils;

import java.io.File;
import java.io.IOException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Ignore;
import org.junit.Test;

public class TranscoderTest {

    /**
     * Handle of the launched router. It stays null if ProcessBuilder.start throws, which tells
     * stopRouter there is nothing to destroy.
     */
    private static Process routerProcess = null;

    @BeforeClass
    public static void startRouter() {
        try {
            // Creates the directory later passed to the router as its log location; a failure here
            // is printed and startup continues.
            new File(Utils.getFullPath("logs/transcoder")).mkdirs();
        } catch(Exception e) {
            System.out.println("Can not create transcoder log directory: " + e.getMessage());
            e.printStackTrace();
        }

        ProcessBuilder processBuilder = new ProcessBuilder();
            // inheritIO sends the router's output to this JVM's console. The arguments are the
            // mode router, the two queue URIs and the log directory.
            processBuilder
                    .inheritIO()
                    .command(Utils.getFullPath("bin/transcoder_router"), "router",
                            Settings.QUEUE_TRANSCODER_CORE_ROUTER_URI.getValue(),
                            Settings.QUEUE_TRANSCODER_WORKER_ROUTER_URI.getValue(),
                            Utils.getFullPath("logs/transcoder"));
        try {
            System.out.println("Starting shm router");
            routerProcess = processBuilder.start();
            // Gives the router one second to start. If it has already exited, the IOException
            // below is caught locally and only printed, so the tests still run.
            Thread.sleep(1000);
            if (!routerProcess.isAlive()) {
                throw new IOException("Process exited");
            }
            // Reached only when the router is still alive after the one-second wait.
            Server.startProcessPingerThread();
        } catch (InterruptedException | IOException e) {
            System.out.println("Could not start process: " + e.getMessage());
            e.printStackTrace();
        }
    }

    @Test
    public void testVp8DecodeJni() throws Exception {
        byte[][] frames = SampleFrames.vp8Frames();
        long timecode = 1000;
        // JNI mode with the FF backend; each decoded frame must be non-null and is closed at the
        // end of its try block.
        FFDecoder decoder = FFCodecFactory.createDecoder(new DecoderConfig("VP8",
                TranscoderConfig.SAMPLE_AV_RATIONAL, true, "FF"), TranscoderMode.JNI);
        for (byte[] encodedBytes : frames) {
            try (DecoderResult frame = decoder.decode(encodedBytes, timecode, timecode, 0, 0,
                    FrameType.videoFrameDelta)) {
                assertNotNull(frame);
            }
            // Timecodes advance by 1000 per frame (1000, 2000, 3000), each used as both time
            // arguments of decode.
            timecode += 1000;
        }
        decoder.close();
    }

    @Test
    public void testH264DecodeFfJni() throws Exception {
        byte[][] frames = SampleFrames.h264Frames();
        long timecode = 1000;
        FFDecoder decoder = FFCodecFactory.createDecoder(new DecoderConfig("H264",
                TranscoderConfig.SAMPLE_AV_RATIONAL, true, "FF"), TranscoderMode.JNI);
        for (byte[] encodedBytes : frames) {
            try (DecoderResult frame = decoder.decode(encodedBytes, timecode, timecode, 0, 0, FrameType.videoFrameDelta)) {
                assertNotNull(frame);
            }
            timecode += 1000;
        }
        decoder.close();
    }


    @Test
    public void testH264DecodeOpenH264Jni() throws Exception {
        byte[][] frames = SampleFrames.h264Frames();
        long timecode = 1000;
        FFDecoder decoder = FFCodecFactory.createDecoder(new DecoderConfig("H264",
                TranscoderConfig.SAMPLE_AV_RATIONAL, true, "OPENH264"), TranscoderMode.JNI);
        for (int i = 0; i < frames.length; i++) {
            byte[] encodedBytes = frames[i];
            try (DecoderResult frame = decoder.decode(encodedBytes, timecode, timecode, 0, 0, FrameType.videoFrameDelta)) {
                // No result is required for the first frame
                if (i != 0) {
                    assertNotNull(frame);
                }
            }
            timecode += 1000;
        }
        decoder.close();
    }

    @Test
    public void testDecodeSingleFrame()   {
        // Fetches a 320x240 raw frame from the picture cache without any decoder and releases it
        // with decrementRef once it is known to be non-null.
        DecoderResult frame = BasePictureCache.getInstance().getBaseCopy(new DecoderVideoResolution(320, 240));
        assertNotNull(frame);
        frame.decrementRef();
    }

    @Test
    public void testVp8DecodeQueue() throws Exception {
        byte[][] frames = SampleFrames.vp8Frames();
        long timecode = 1000;
        FFDecoder decoder = FFCodecFactory.createDecoder(new DecoderConfig("VP8",
                TranscoderConfig.SAMPLE_AV_RATIONAL, true, "FF"), TranscoderMode.QUEUE);
        for (byte[] encodedBytes : frames) {
            try (DecoderResult frame = decoder.decode(encodedBytes, timecode, timecode, 0, 0, FrameType.videoFrameDelta)) {
                assertNotNull(frame);
            }
            timecode += 1000;
        }
        decoder.close();
    }

    @Test
    public void testH264DecodeFfJniRepeat() throws Exception {
        byte[][] frames = SampleFrames.h264Frames();
        long timecode = 1000;
        FFDecoder decoder = FFCodecFactory.createDecoder(new DecoderConfig("H264",
                TranscoderConfig.SAMPLE_AV_RATIONAL, true, "FF"), TranscoderMode.JNI);
        for (byte[] encodedBytes : frames) {
            try (DecoderResult frame = decoder.decode(encodedBytes, timecode, timecode, 0, 0, FrameType.videoFrameDelta)) {
                assertNotNull(frame);
            }
            timecode += 1000;
        }
        decoder.close();
    }

    @Test
    public void testH264DecodeOpenH264JniSkipFirst() throws Exception {
        byte[][] frames = SampleFrames.h264Frames();
        long timecode = 1000;
        // Runs the same OPENH264 JNI decode as testH264DecodeOpenH264Jni, with its own decoder
        // instance.
        FFDecoder decoder = FFCodecFactory.createDecoder(new DecoderConfig("H264",
                TranscoderConfig.SAMPLE_AV_RATIONAL, true, "OPENH264"), TranscoderMode.JNI);
        for (int i = 0; i < frames.length; i++) {
            byte[] encodedBytes = frames[i];
            try (DecoderResult frame = decoder.decode(encodedBytes, timecode, timecode, 0, 0, FrameType.videoFrameDelta)) {
                // No result is required for the first frame
                if (i != 0) {
                    assertNotNull(frame);
                }
            }
            timecode += 1000;
        }
        decoder.close();
    }

    @Test
    public void testVp8EncodeJni() throws TranscoderException {
        // The same raw frame is encoded twice, with its timecode moved forward before each call.
        DecoderResult rawFrame = BasePictureCache.getInstance().getBaseCopy(new DecoderVideoResolution(640, 480));
        FFEncoder encoder = FFCodecFactory.createEncoder(new EncoderConfig("VP8",
                new AVRational(1, 90000), 640, 480, false, false, true, "FF"),
                TranscoderMode.JNI);
        for (int i = 0; i < 2; i++) {
            // 3000 ticks of the 1/90000 time base is about 33 ms, one frame at 30 fps. The sync
            // time is derived from the new timecode with ClockUtils.toMillis at 90000 ticks per
            // second.
            rawFrame.setTimecode(rawFrame.getTimecode() + 3000);
            rawFrame.setSyncTime(ClockUtils.toMillis(rawFrame.getTimecode(), 90000));

            TranscoderResult encodeResult = encoder.encode(rawFrame);
            assertNotNull(encodeResult);
            assertNotNull(encodeResult.data);
            // Requires at least one packet in data and a non-empty first packet.
            assertTrue(encodeResult.data.length > 0);
            assertTrue(encodeResult.data[0].length > 0);
        }
        // Releases the cached raw frame once both encodes are done.
        rawFrame.decrementRef();
    }

    @Test
    public void testH264EncodeJniSkipFirst() throws TranscoderException {
        DecoderResult rawFrame = BasePictureCache.getInstance().getBaseCopy(new DecoderVideoResolution(640, 480));
        FFEncoder encoder = FFCodecFactory.createEncoder(new EncoderConfig("H264",
                new AVRational(1, 90000), 640, 480, false, false, true, "FF"),
                TranscoderMode.JNI);
        for (int i = 0; i < 2; i++) {
            rawFrame.setTimecode(rawFrame.getTimecode() + 3000);
            rawFrame.setSyncTime(ClockUtils.toMillis(rawFrame.getTimecode(), 90000));

            TranscoderResult encodeResult = encoder.encode(rawFrame);
            // Only the second H.264 encode through FF is checked; the result of the first call is
            // ignored.
            if (i != 0) {
                assertNotNull(encodeResult);
                assertNotNull(encodeResult.data);
                assertTrue(encodeResult.data.length > 0);
                assertTrue(encodeResult.data[0].length > 0);
            }
        }
        rawFrame.decrementRef();
    }

    @Test
    public void testH264EncodeOpenH264Jni() throws TranscoderException {
        DecoderResult rawFrame = BasePictureCache.getInstance().getBaseCopy(new DecoderVideoResolution(640, 480));
        // The OPENH264 encoder is asserted on both calls, unlike the FF H.264 tests that skip the
        // first.
        FFEncoder encoder = FFCodecFactory.createEncoder(new EncoderConfig("H264",
                new AVRational(1, 90000), 640, 480, false, false, true,
                "OPENH264"), TranscoderMode.JNI);
        for (int i = 0; i < 2; i++) {
            rawFrame.setTimecode(rawFrame.getTimecode() + 3000);
            rawFrame.setSyncTime(ClockUtils.toMillis(rawFrame.getTimecode(), 90000));

            TranscoderResult encodeResult = encoder.encode(rawFrame);
            assertNotNull(encodeResult);
            assertNotNull(encodeResult.data);
            assertTrue(encodeResult.data.length > 0);
            assertTrue(encodeResult.data[0].length > 0);
        }
        rawFrame.decrementRef();
    }

    @Test
    public void testVp8EncodeQueue() throws TranscoderException {
        DecoderResult rawFrame = BasePictureCache.getInstance().getBaseCopy(new DecoderVideoResolution(640, 480));
        FFEncoder encoder = FFCodecFactory.createEncoder(new EncoderConfig("VP8",
                new AVRational(1, 90000), 640, 480, false, false, true, "FF"),
                TranscoderMode.QUEUE);
        for (int i = 0; i < 2; i++) {
            rawFrame.setTimecode(rawFrame.getTimecode() + 3000);
            rawFrame.setSyncTime(ClockUtils.toMillis(rawFrame.getTimecode(), 90000));

            TranscoderResult encodeResult = encoder.encode(rawFrame);
            assertNotNull(encodeResult);
            assertNotNull(encodeResult.data);
            assertTrue(encodeResult.data.length > 0);
            assertTrue(encodeResult.data[0].length > 0);
        }
        rawFrame.decrementRef();
    }

    @Test
    @Ignore
    public void testH264EncodeQueueSkipFirst() throws TranscoderException {
        DecoderResult rawFrame = BasePictureCache.getInstance().getBaseCopy(new DecoderVideoResolution(640, 480));
        FFEncoder encoder = FFCodecFactory.createEncoder(new EncoderConfig("H264",
                new AVRational(1, 90000), 640, 480, false, false, true, "FF"),
                TranscoderMode.QUEUE);
        for (int i = 0; i < 2; i++) {
            rawFrame.setTimecode(rawFrame.getTimecode() + 3000);
            rawFrame.setSyncTime(ClockUtils.toMillis(rawFrame.getTimecode(), 90000));

            TranscoderResult encodeResult = encoder.encode(rawFrame);
            if (i != 0) {
                assertNotNull(encodeResult);
                assertNotNull(encodeResult.data);
                assertTrue(encodeResult.data.length > 0);
                assertTrue(encodeResult.data[0].length > 0);
            }
        }
        rawFrame.decrementRef();
    }

    @Test
    public void testH264EncodeOpenH264Queue() throws TranscoderException {
        DecoderResult rawFrame = BasePictureCache.getInstance().getBaseCopy(new DecoderVideoResolution(640, 480));
        FFEncoder encoder = FFCodecFactory.createEncoder(new EncoderConfig("H264",
                new AVRational(1, 90000), 640, 480, false, false, true,
                "OPENH264"), TranscoderMode.QUEUE);
        for (int i = 0; i < 2; i++) {
            rawFrame.setTimecode(rawFrame.getTimecode() + 3000);
            rawFrame.setSyncTime(ClockUtils.toMillis(rawFrame.getTimecode(), 90000));

            TranscoderResult encodeResult = encoder.encode(rawFrame);
            assertNotNull(encodeResult);
            assertNotNull(encodeResult.data);
            assertTrue(encodeResult.data.length > 0);
            assertTrue(encodeResult.data[0].length > 0);
        }
        rawFrame.decrementRef();
    }

    @AfterClass
    public static void stopRouter() {
        if (routerProcess != null) {
            // Destroys the router even if it already exited after start; routerProcess is null
            // only when start itself failed.
            routerProcess.destroy();
        }
    }
}
