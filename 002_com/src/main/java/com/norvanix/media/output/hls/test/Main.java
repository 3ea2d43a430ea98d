/*
 * Replays a parsed log through the HLS output writer as a JUnit test. It configures log4j, creates
 * the output directory under the configured HLS directory, builds audio and video configs and a
 * listener that only logs failures, and then starts the writer. Tasks from LogParser are added one
 * by one with a short pause. The test thread then sleeps before returning.
 */
package com.norvanix.media.output.hls.test;

import com.norvanix.media.codec.video.VideoCodec;
import com.norvanix.media.output.ffmpeg.AudioConfig;
import com.norvanix.media.output.ffmpeg.FFInitException;
import com.norvanix.media.output.ffmpeg.FFOutputWriterListener;
import com.norvanix.media.output.ffmpeg.VideoConfig;
import com.norvanix.media.output.ffmpeg.WriteException;
import com.norvanix.media.output.ffmpeg.WriterTask;
import com.norvanix.media.output.hls.JavaHLSOutputWriter;
import com.norvanix.media.test.mock.MockMediaClient;
import com.norvanix.media.utils.AVRational;
import com.norvanix.sdk.config.Config;
import com.norvanix.sdk.setting.Settings;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.apache.log4j.PropertyConfigurator;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Main {

    static {
        // Runs once at class load, before the logger field below is created, so that logger picks
        // up the settings from conf/log4j.properties.
        PropertyConfigurator.configure(Config.getFullPath("conf/log4j.properties"));
    }

    private static final Logger log = LoggerFactory.getLogger("HLS-Test-logger");

    @Test
    public void main() throws IOException, InterruptedException {
        Path filePath = Paths.get("/home/tester/Private/work/tmp/local_run/ttat");
        // The directory has to exist before the writer uses the prefix built on the next line,
        // which adds one more "/test" segment inside it.
        Files.createDirectories(Paths.get(Config.getFullPath(Settings.HLS_DIR.getValue() + "/test")));
        String prefix = Config.getFullPath(Settings.HLS_DIR.getValue()  + "/test" + "/test");
        String filePrefix = "";
        AudioConfig config = new AudioConfig("mpeg4-generic",
                new AVRational(1, 44000), 1);
        config.setExtradata(new byte[]{0x0, 0x0, 0x0, 0x0});
        VideoConfig videoConfig = new VideoConfig(new VideoCodec());
        JavaHLSOutputWriter writer =
                new JavaHLSOutputWriter(new MockMediaClient("hls-writer-test"), prefix, filePrefix,
                        config, videoConfig,
                        new FFOutputWriterListener() {
                            @Override
                            public void initFailed(FFInitException e) {
                                log.error("Exception", e);
                            }

                            @Override
                            public void writeFailed(WriteException e) {
                                log.error("Exception", e);
                            }
                        });
        // The writer is started before any task is added, and tasks are added only after parse has
        // read the whole log.
        writer.start();
        LogParser logParser = new LogParser(filePath);
        List<WriterTask> tasks = logParser.parse();
        for (WriterTask task : tasks) {
            // A 6 ms pause before each task spaces them out, so feeding N tasks takes at least 6·N
            // ms; for example, 1000 tasks take at least 6 s.
            Thread.sleep(6);
            writer.addWriterTask(task);
        }
        try {
            // Keeps the test method running for 30 s after the last task is added before it
            // returns.
            Thread.sleep(30000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
