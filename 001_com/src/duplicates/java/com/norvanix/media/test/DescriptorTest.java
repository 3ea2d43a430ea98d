/*
 * Opens files until opening fails, then for 30 seconds keeps trying to open more and logs the
 * count at each failure. run first sleeps three minutes, then leakAll opens files under logs/d
 * until an IOException. counter is static, so file numbering continues across both phases. initHLS
 * and startHls build HLS writers from a mock client, and only the second also starts its writer.
 */
package com.norvanix.media.test;

import com.norvanix.media.video.VideoResolution;
import com.norvanix.media.codec.base.VideoCodec;
import com.norvanix.media.output.ffmpeg.AudioConfig;
import com.norvanix.media.output.ffmpeg.FFHLSOutputWriter;
import com.norvanix.media.output.ffmpeg.FFInitException;
import com.norvanix.media.output.ffmpeg.FFOutputWriterListener;
import com.norvanix.media.output.ffmpeg.VideoConfig;
import com.norvanix.media.output.ffmpeg.WriteException;
import com.norvanix.media.test.mock.MockMediaClient;
import com.norvanix.media.utils.AVRational;
import com.norvanix.media.utils.TimeBase;
import com.norvanix.server.commons.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class DescriptorTest extends Test {

    private static final String basePath = Utils.getFullPath("logs/d/");

    private static long counter = 1L;

    @Override
    public void run() {
        new File(basePath).mkdirs();

        try {
            Thread.sleep(180_000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        leakAll();

        long start = System.currentTimeMillis();

        // Each attempt, 100 ms apart, opens one more file. counter advances only on success, so a
        // failure logs the number of the file that could not be opened.
        while (System.currentTimeMillis() - start < 30000) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            try {
                createDescriptor(basePath + counter);
                counter++;
            } catch (IOException e) {
                log.info("Reached target of " + counter);
            }
        }
    }

    /**
     * just leak all descriptors
     */
    private void leakAll() {
        // Loops until createDescriptor throws. Each returned stream is dropped without being
        // closed here.
        while (true) {
            try {
                createDescriptor(basePath + counter);
            } catch (IOException e) {
                return;
            }

            counter++;
        }
    }

    private FileOutputStream createDescriptor(String path) throws IOException {
        File f = new File(path);
        // The result of createNewFile is ignored, because opening the FileOutputStream afterwards
        // creates or truncates the file either way. Writing one byte gives the file content.
        f.createNewFile();

        FileOutputStream fileInputStream = new FileOutputStream(f);
        fileInputStream.write(1);

        return fileInputStream;
    }

    private void initHLS() {
        MockMediaClient client = new MockMediaClient("HLS_TEST_MOCK");
        String path = Utils.getFullPath("hls/init");
        String streamName = "init";
        // AAC audio with a 1/44100 time base, and video with a default VideoCodec and no
        // resolution set. The writer is built but not started.
        AudioConfig audioConfig = new AudioConfig("AAC", new AVRational(1, 44100), 1);
        VideoConfig videoConfig = new VideoConfig(new VideoCodec());
        FFHLSOutputWriter writer = new FFHLSOutputWriter(client, path, streamName, audioConfig, videoConfig, TimeBase.SAMPLES,
                new FFOutputWriterListener() {
                    @Override
                    public void initFailed(FFInitException e) {
                        log.error("Init failed ", e);
                    }

                    @Override
                    public void writeFailed(WriteException e) {
                        log.error("Write failed ", e);
                    }
                });
    }

    private void startHls() {
        MockMediaClient client = new MockMediaClient("HLS_TEST_MOCK");
        String path = Utils.getFullPath("hls/test");
        new File(path).mkdirs();
        String streamName = "test";
        AudioConfig audioConfig = new AudioConfig("AAC", new AVRational(1, 44100), 1);
        VideoConfig videoConfig = new VideoConfig(new VideoCodec());
        // Unlike initHLS, this sets 640x480, creates the output folder and starts the writer.
        videoConfig.setVideoResolution(new VideoResolution(640, 480));
        FFHLSOutputWriter writer = new FFHLSOutputWriter(client, path, streamName, audioConfig, videoConfig, TimeBase.SAMPLES,
                new FFOutputWriterListener() {
                    @Override
                    public void initFailed(FFInitException e) {
                        log.error("Init failed ", e);
                    }

                    @Override
                    public void writeFailed(WriteException e) {
                        log.error("Write failed ", e);
                    }
                });
        writer.start();
    }
}
