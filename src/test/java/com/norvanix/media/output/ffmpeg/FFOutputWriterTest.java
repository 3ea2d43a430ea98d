/*
 * Feeds ten synthetic 320x240 frames through the FFmpeg-backed H.264 encoder, wraps each result in
 * an H264AccessUnit and writes it with FFOutputWriter. It then runs the external ffprobe tool on
 * the file and checks codec, size, packet count and duration from its output, so ffprobe must be
 * on the PATH. A second test checks that init on a path whose directory does not exist throws
 * FFInitException, leaves the writer destroyed and creates no file.
 */
package com.norvanix.media.output.ffmpeg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norvanix.media.codec.video.VideoCodec;
import com.norvanix.media.codec2.VideoResolution;
import com.norvanix.media.frame.video.nal.H264AccessUnit;
import com.norvanix.media.transcoder.DecoderResult;
import com.norvanix.media.transcoder.EncoderConfig;
import com.norvanix.media.transcoder.TranscoderConfig;
import com.norvanix.media.transcoder.TranscoderResult;
import com.norvanix.media.transcoder.ffmpeg.FFCodecFactory;
import com.norvanix.media.transcoder.ffmpeg.FFEncoder;
import com.norvanix.media.utils.TimestampUnit;

import com.norvanix.sdk.client.WCSClient;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.slf4j.LoggerFactory;

/**
 * The native output writer as a recording uses it: H.264 frames from the server's encoder, as
 * access units, written to an mp4 that ffprobe reads back.
 */
public class FFOutputWriterTest {

    /**
     * JUnit creates this folder before each test and deletes it with its contents afterwards.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private static VideoConfig videoConfig() {
        // Only the resolution is set, matching the 320x240 the encoder is configured with.
        VideoConfig config = new VideoConfig(new VideoCodec());
        config.setVideoResolution(new VideoResolution(320, 240));
        return config;
    }

    /** A client that only gives loggers, all an access unit asks of it. */
    private static WCSClient client() {
        // The proxy answers getLogger with an SLF4J logger named by the first argument,
        // getWCSClient with itself, and null for every other method. A method with a primitive
        // return type would throw a NullPointerException on that null.
        return (WCSClient) Proxy.newProxyInstance(WCSClient.class.getClassLoader(), new Class<?>[]{WCSClient.class},
                (proxy, method, args) -> method.getName().equals("getLogger") ? LoggerFactory.getLogger((String) args[0])
                        : method.getName().equals("getWCSClient") ? proxy : null);
    }

    @Test
    public void writesAnMp4ThatFfprobeReads() throws Exception {
        File file = new File(dir.getRoot(), "rec.mp4");
        FFOutputWriter writer = new FFOutputWriter(file.getPath(), null, null, videoConfig(), TimestampUnit.SAMPLES);
        writer.init();
        FFEncoder encoder = FFCodecFactory.createEncoder(new EncoderConfig("H264", TranscoderConfig.SAMPLE_AV_RATIONAL, 320, 240, false, true));
        WCSClient client = client();
        for (int n = 0; n < 10; n++) {
            ByteBuffer data = ByteBuffer.allocateDirect(320 * 240 * 3 / 2);
            for (int i = 0; i < data.capacity(); i++) {
                // Luma follows the column and shifts by 4 each frame, so consecutive frames
                // differ; chroma is neutral 128.
                data.put(i, (byte) (i < 320 * 240 ? i % 320 + 4 * n : 128));
            }
            // 40 ms a frame
            TranscoderResult coded = encoder.encode(new DecoderResult(data, 3600L * n, 1000 + 40L * n, 2, 320, 240));
            // as the offline mixer hands frames to a recorder: sync time as the sequence number
            H264AccessUnit frame = new H264AccessUnit(client, coded.timestamp, coded.syncTime);
            frame.fillFromNalus(coded.data, coded.timestamp, false);
            writer.writeVideo(new VideoWriterTask(null, new VideoCodec(), frame));
        }
        encoder.close();
        writer.close();

        // -count_packets makes ffprobe fill nb_read_packets, and default=nw=1 prints plain
        // key=value lines. stderr is merged so any error text shows in the assertion messages.
        Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-count_packets", "-show_entries",
                "stream=codec_name,width,height,nb_read_packets:format=duration", "-of", "default=nw=1", file.getPath())
                .redirectErrorStream(true).start();
        // The output is read to the end before waitFor, so a full pipe cannot stall the process.
        String out = new String(probe.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(out, 0, probe.waitFor());
        assertTrue(out, out.contains("codec_name=h264"));
        assertTrue(out, out.contains("width=320") && out.contains("height=240"));
        assertTrue(out, out.contains("nb_read_packets=10"));
        // ten frames 40 ms apart
        double duration = Double.parseDouble(out.replaceAll("(?s).*duration=([0-9.]+).*", "$1"));
        // Ten frames 40 ms apart make 0.4 s; the window allows 0.05 s either way.
        assertTrue(out, duration > 0.35 && duration < 0.45);
    }

    @Test
    public void anOutputThatCanNotBeCreatedFailsInit() throws Exception {
        File file = new File(dir.getRoot(), "missing/rec.mp4");
        FFOutputWriter writer = new FFOutputWriter(file.getPath(), null, null, videoConfig(), TimestampUnit.SAMPLES);
        try {
            writer.init();
            // AssertionError is not an FFInitException, so a successful init escapes the catch and
            // fails the test.
            throw new AssertionError("init passed");
        } catch (FFInitException expected) {
            assertTrue(writer.isDestroyed());
            assertFalse(writer.isInitialized());
        }
        // close is still called after the failed init and must not create the file.
        writer.close();
        assertFalse(Files.exists(file.toPath()));
    }
}
