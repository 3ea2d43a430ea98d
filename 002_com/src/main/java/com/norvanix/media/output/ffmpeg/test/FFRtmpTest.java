/*
 * Opens two RTMP output writers against one server that share the same audio settings, video
 * settings and listener, waits until either writer reports native readiness or a failure, then
 * shuts both down. The listener and the polling loop communicate only through the error flag. The
 * test makes no assertions, so it finishes whenever neither start nor shutdown throws.
 */
package com.norvanix.media.output.ffmpeg.test;

import com.norvanix.media.codec2.VideoResolution;
import com.norvanix.media.codec.video.VideoCodec;
import com.norvanix.media.output.ffmpeg.AudioConfig;
import com.norvanix.media.output.ffmpeg.FFInitException;
import com.norvanix.media.output.ffmpeg.FFOutputWriterListener;
import com.norvanix.media.output.ffmpeg.FFRtmpOutputWriter;
import com.norvanix.media.output.ffmpeg.VideoConfig;
import com.norvanix.media.output.ffmpeg.WriteException;
import com.norvanix.media.utils.AVRational;
import com.norvanix.media.utils.TimestampUnit;
import com.norvanix.sdk.client.ClientConfig;
import com.norvanix.sdk.client.MediaConfig;
import com.norvanix.sdk.client.exception.WCSClientInitializationException;
import com.norvanix.server.client.MainWCSClient;
import com.norvanix.watchdog.tests.RegistrationClient;

import java.util.Date;

import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FFRtmpTest {

    private static Logger log = LoggerFactory.getLogger(FFRtmpTest.class);

    /**
     * Written by the listener callbacks and read by the wait loop; volatile makes a write from
     * another thread visible to the loop.
     */
    private volatile boolean error = false;

    @Test
    public void openCloseTest() throws WCSClientInitializationException {
        AudioConfig audioCfg = new AudioConfig("PCMA", new AVRational(1,8000), 1);
        // setCodec derives the video time base from VideoCodec's sample rate, so only the frame
        // size is set here.
        VideoConfig videoCfg = new VideoConfig(new VideoCodec());
        videoCfg.setVideoResolution(new VideoResolution(640, 480));

        ClientConfig clientConfig = new ClientConfig();
        clientConfig.setLogin("test");
        clientConfig.setAuthDate(new Date());
        MainWCSClient client = new MainWCSClient(clientConfig, new MediaConfig(), new RegistrationClient(), "com.norvanix.server.client.handler.wcs4.WCS4CallbackHandler");

        FFOutputWriterListener listener = new FFOutputWriterListener() {
            @Override
            public void initFailed(FFInitException fie) {
                log.error("Init failed ", fie);
                error = true;
            }

            @Override
            public void writeFailed(WriteException we) {
                log.error("Write failed ", we);
                error = true;
            }
        };

        // Both writers publish under the same application URL with distinct stream names.
        FFRtmpOutputWriter rtmpOutputWriter = new FFRtmpOutputWriter(client, "rtmp://203.0.113.10:1935/live", "testStream1", audioCfg, videoCfg, TimestampUnit.MILLISECONDS, listener);
        FFRtmpOutputWriter ffRtmpOutputWriter2 = new FFRtmpOutputWriter(client, "rtmp://203.0.113.10:1935/live", "testStream2", audioCfg, videoCfg, TimestampUnit.MILLISECONDS, listener);

        rtmpOutputWriter.start();
        ffRtmpOutputWriter2.start();

        // Polls once a second. Because the two readiness checks are joined with AND, the loop ends
        // as soon as either writer is ready rather than when both are. An interrupt is only
        // logged, and polling continues.
        while (!error && !rtmpOutputWriter.isNativeReady() && !ffRtmpOutputWriter2.isNativeReady()) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                log.error("Interrupted ", e);
            }
        }

        rtmpOutputWriter.shutdown();
        ffRtmpOutputWriter2.shutdown();
    }
}
