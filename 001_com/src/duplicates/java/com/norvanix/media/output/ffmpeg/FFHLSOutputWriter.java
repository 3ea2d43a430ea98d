/*
 * Runs one FFOutputWriter on its own thread for an HLS stream. Tasks added from other threads go
 * into a priority queue ordered by timestamp. run() initializes the writer, then writes audio or
 * video tasks until shutdown() is called or a write fails, and it reports init and write failures
 * to the listener. After the loop it closes the writer and deletes the directory that holds its
 * output file. start() may be called more than once but launches the thread only the first time.
 */
package com.norvanix.media.output.ffmpeg;

import com.norvanix.media.utils.TimeBase;
import com.norvanix.sdk.client.MediaClient;
import com.norvanix.sdk.setting.Settings;

import java.io.File;
import java.io.IOException;
import java.util.Comparator;
import java.util.Queue;
import java.util.concurrent.PriorityBlockingQueue;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FFHLSOutputWriter extends Thread implements IFFHLSOutputWriter {
    private static final String LOGGER_NAME = "_com.norvanix.media.output.ffmpeg.FFHLSOutputWriter";
    private static final Logger mainLog = LoggerFactory.getLogger(LOGGER_NAME);

    private Logger log;
    /**
     * Initial capacity is 50, and tasks with equal timestamps have no set order.
     */
    private Queue<WriterTask> queue = new PriorityBlockingQueue<>(50, new Comparator<WriterTask>() {
        @Override
        public int compare(WriterTask o1, WriterTask o2) {
            return new Long(o1.getTimeInMS()).compareTo(o2.getTimeInMS());
        }
    });
    private final Object lock = new Object();
    /**
     * Set by shutdown(). The loop checks it before each poll, so tasks still queued at that point
     * are never written.
     */
    private boolean stop = false;
    private FFOutputWriter ffOutputWriter;
    private boolean started = false;
    private FFOutputWriterListener listener;

    public FFHLSOutputWriter(MediaClient mediaClient, String outputFileWithoutResolution, String streamName, AudioConfig audioConfig, VideoConfig videoConfig, TimeBase timeBase, FFOutputWriterListener listener) {
        ffOutputWriter = new FFOutputWriter(outputFileWithoutResolution, streamName, audioConfig, videoConfig, timeBase);
        ffOutputWriter.setHls(Settings.HLS_ENABLED.getValue());
        log = mediaClient.getWCSClient().getLogger(LOGGER_NAME);
        this.listener = listener;
    }

    @Override
    public void setConfig(AudioConfig audioConfig, VideoConfig videoConfig, FFOutputWriterListener listener) {

    }

    @Override
    public void init() {

    }

    @Override
    public void setMediaClient(MediaClient mediaClient) {

    }

    @Override
    public byte[] getRawSegment(String name) {
        return new byte[0];
    }

    @Override
    public boolean isStarted() {
        return started;
    }

    @Override
    public void run() {
        log.info("Started");
        try {
            ffOutputWriter.init();
        } catch (FFInitException e) {
            log.error("Failed to init rtmp writer!");
            listener.initFailed(e);
            return;
        }
        log.info("Init success");

        while (!stop) {
            try {
                WriterTask writerTask = queue.poll();
                if (writerTask != null) {
                    if (writerTask instanceof AudioWriterTask) {
                        ffOutputWriter.writeAudio((AudioWriterTask) writerTask);
                    } else {
                        ffOutputWriter.writeVideo((VideoWriterTask) writerTask);
                    }
                } else {
                    // Waits 5 ms when the queue is empty instead of blocking, so the stop flag is
                    // checked again soon.
                    sleep(5);
                }
            } catch (InterruptedException ie) {
                log.info("FFHLSOutputWriterThread interrupted");
                listener.writeFailed(new WriteException("Interrupted!"));
                break;
            } catch (WriteException e) {
                log.error(e.getMessage(), e);
                listener.writeFailed(e);
                break;
            }
        }
        ffOutputWriter.close();
        try {
            String filePath = ffOutputWriter.getFilePath();
            // Takes everything before the last slash: /rec/stream/index.m3u8 gives /rec/stream.
            // The whole directory is then deleted, not just the file.
            String hlsDirectory = filePath.substring(0, filePath.lastIndexOf("/"));

            if (log.isDebugEnabled()) {
                log.debug("Removing hls directory " + hlsDirectory);
            }
            FileUtils.deleteDirectory(new File(hlsDirectory));
        } catch (IOException e) {
            log.error("Failed to remove files in directory");
        }
    }

    @Override
    public void shutdown() {
        // Only sets the flag; the thread finishes its current task, then closes the writer and
        // cleans up by itself.
        if (log.isDebugEnabled()) {
            log.debug("shutdown");
        }
        synchronized (lock) {
            if (!stop) {
                stop = true;
            }
        }
    }

    @Override
    public boolean isNativeReady() {
        if (ffOutputWriter == null) {
            return false;
        }
        return ffOutputWriter.isInitialized();
    }

    @Override
    public VideoConfig getVideoConfig() {
        return ffOutputWriter.getVideoConfig();
    }

    @Override
    public void addWriterTask(WriterTask writerTask) {
        queue.add(writerTask);
    }

    @Override
    public void start() {
        // Guarded by the lock so that super.start() runs once; a second Thread.start() would throw
        // IllegalThreadStateException.
        synchronized (lock) {
            if (!started) {
                started = true;
                super.start();
            }
        }
    }

}
