/*
 * Opens output streams on numbered files under logs/d/ and keeps them open until the process hits
 * an IOException, then keeps trying to open more for 30 seconds. The run waits 3 minutes, fills up
 * with leakAll, then retries every 100 ms and logs the counter on each failure. The static counter
 * is shared by both phases, so file names keep counting up. Two helper methods build an HLS output
 * writer for a mock client.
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
import com.norvanix.server.commons.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class DescriptorTest extends Test
{

    private static final String basePath = Utils.getFullPath("logs/d/");
    private static long counter = 1;

    @Override
    public void run() {
        new File(basePath).mkdirs();

        try {
            Thread.sleep(1000 * 60 * 3);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Each stream opened here is never closed, so every file stays held until an open fails.
        leakAll();
        long start = System.currentTimeMillis();
        while (System.currentTimeMillis() - start < 1000 * 30) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            try {
                FileOutputStream fos = createDescriptor(basePath + counter);
                counter++;
            } catch (IOException e) {
                // The counter advances only on success, so each failure in this 30-second loop
                // logs the same figure until an open succeeds again.
                log.info("Reached target of " + counter);
            }
        }
    }

    private void leakAll() {
        while (true) {
            try {
                FileOutputStream fos = createDescriptor(basePath + counter);
            } catch (IOException e) {
                return;
            }
            counter++;
        }
    }

    /**
     * An existing file is not an error, since the result of createNewFile is ignored, and the
     * stream then truncates it. The single byte written makes each stream perform real I/O.
     */
    private FileOutputStream createDescriptor(String path) throws IOException {
        File f = new File(path);
        f.createNewFile();
        FileOutputStream fos = new FileOutputStream(f);
        fos.write(1);
        return fos;
    }

    /**
     * Builds a writer for stream "init" with AAC audio on a 1/44100 time base and a default video
     * codec, with a listener that only logs failures. Unlike startHls, it neither creates the
     * directory nor calls start.
     */
    private void initHLS() {
        MockMediaClient mediaClient = new MockMediaClient("HLS_TEST_MOCK");
        String streamName = "init";
        String dir = Utils.getFullPath("hls/"+streamName);
        // FFMPEG Output Configs
        AudioConfig audioConfig = new AudioConfig("AAC", new AVRational( 1, 44100), 1);
        VideoConfig videoConfig = new VideoConfig(new VideoCodec());

        new FFHLSOutputWriter(mediaClient, dir, streamName, audioConfig, videoConfig, TimestampUnit.SAMPLES, new FFOutputWriterListener()
        {
            @Override
            public void initFailed(FFInitException e)
            {
                log.error("Init failed ", e);
            }

            @Override
            public void writeFailed(WriteException e)
            {
                log.error("Write failed ", e);
            }
        });
    }

    private void startHls() {
        MockMediaClient mediaClient = new MockMediaClient("HLS_TEST_MOCK");
        String streamName = "test";
        String dir = Utils.getFullPath("hls/"+streamName);
        File file = new File(dir);
        file.mkdirs();
        // FFMPEG Output Configs
        AudioConfig audioConfig = new AudioConfig("AAC", new AVRational( 1, 44100), 1);
        VideoConfig videoConfig = new VideoConfig(new VideoCodec());
        // Sets a 640×480 output resolution and creates the target directory before the writer is
        // started.
        videoConfig.setVideoResolution(new VideoResolution(640,480));

        new FFHLSOutputWriter(mediaClient, dir, streamName, audioConfig, videoConfig, TimestampUnit.SAMPLES, new FFOutputWriterListener()
        {
            @Override
            public void initFailed(FFInitException e)
            {
                log.error("Init failed ", e);
            }

            @Override
            public void writeFailed(WriteException e)
            {
                log.error("Write failed ", e);
            }
        }).start();
    }

}
