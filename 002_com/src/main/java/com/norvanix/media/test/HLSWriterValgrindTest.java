/*
 * Runs as a standalone program that loads settings, starts one FF HLS writer, lets it run for 5 s,
 * then shuts it down. After shutdown the reference is dropped, the program waits another 5 s, and
 * it exits the JVM. No media is queued, so the run covers a single empty writer lifetime and ends
 * with a forced process exit.
 */
package com.norvanix.media.test;

import com.norvanix.media.codec2.VideoResolution;
import com.norvanix.media.codec.video.VideoCodec;
import com.norvanix.media.output.ffmpeg.AudioConfig;
import com.norvanix.media.output.ffmpeg.FFHLSOutputWriter;
import com.norvanix.media.output.ffmpeg.FFInitException;
import com.norvanix.media.output.ffmpeg.FFOutputWriterListener;
import com.norvanix.media.output.ffmpeg.VideoConfig;
import com.norvanix.media.output.ffmpeg.WriteException;
import com.norvanix.media.test.mock.MockMediaClient;
import com.norvanix.media.utils.AVRational;
import com.norvanix.media.utils.TimestampUnit;
import com.norvanix.sdk.client.MediaClient;
import com.norvanix.sdk.config.Config;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.sdk.setting.SettingsLoader;

import java.io.File;
import java.io.IOException;

public class HLSWriterValgrindTest extends Test {

    private static final MediaClient client = new MockMediaClient("test");
    private static final AudioConfig audioConfig = new AudioConfig("mpeg4-generic", new AVRational(1, 48000), 2);
    private static final VideoConfig videoConfig = new VideoConfig(new VideoCodec());
    private static final TimestampUnit timescaleOut = TimestampUnit.MILLISECONDS;
    private static final FFOutputWriterListener listener = new FFOutputWriterListener() {
        @Override
        public void initFailed(FFInitException e) {
            log.error("Init failed");
        }

        @Override
        public void writeFailed(WriteException e) {
            log.error("Write failed");
        }
    };

    static {
        videoConfig.setVideoResolution(new VideoResolution(640, 480));
    }

    public static void main(String args[]) throws IOException {
        // Settings must be loaded before run, because Writer reads the HLS directory setting when
        // it is constructed.
        SettingsLoader.init();
        HLSWriterValgrindTest t = new HLSWriterValgrindTest();
        t.run();
    }

    @Override
    public void run() {
        String name = "test";
        int nameCount = 0;
        Writer w = new Writer(name + nameCount++);
        w.init();
        try {
            Thread.sleep(5000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        w.stop();
        // Dropping the local makes the wrapper unreachable during the second wait.
        w = null;
        try {
            Thread.sleep(5000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Ends the process even if writer threads are still alive.
        System.exit(0);
    }

    class Writer {
        private String basePath = Settings.HLS_DIR.getValue();
        private String streamName;
        private String filename;
        private FFHLSOutputWriter writer;

        public Writer(String streamName) {
            // Resolves the full path here and adds a slash, giving for example <full>/test0/test0
            // as the file name.
            basePath = Config.getFullPath(basePath) + "/";
            this.streamName = streamName;
            this.filename = this.basePath + streamName + "/" + streamName;
            new File(this.basePath + streamName).mkdirs();
        }

        public void init() {
            // The null guard means a repeated init call does not start a second writer.
            if (this.writer == null) {
                this.writer = new FFHLSOutputWriter(client, filename, streamName, audioConfig, videoConfig, timescaleOut, listener);
                this.writer.start();
            }
        }

        public void stop() {
            if (this.writer != null) {
                this.writer.shutdown();
            }
        }
    }
}
