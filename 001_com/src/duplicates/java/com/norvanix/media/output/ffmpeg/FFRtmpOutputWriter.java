/*
 * Runs one FFOutputWriter on its own thread so producers never wait on the native writer.
 * addWriterTask puts audio and video tasks into a priority queue ordered by timestamp, and run
 * drains it. run first initializes the writer, then polls the queue until shutdown sets the stop
 * flag or a write fails, and finally closes the writer. Failures are reported to the listener
 * rather than thrown.
 */
package com.norvanix.media.output.ffmpeg;

import com.norvanix.media.utils.TimeBase;
import com.norvanix.sdk.client.MediaClient;
import com.norvanix.sdk.setting.Settings;

import java.util.Comparator;
import java.util.Queue;
import java.util.concurrent.PriorityBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FFRtmpOutputWriter extends Thread {
    private static final String LOGGER_NAME = "_com.norvanix.media.output.ffmpeg.FFRtmpOutputWriter";
    private static final Logger mainLog = LoggerFactory.getLogger(LOGGER_NAME);
    private Logger log;
    /**
     * Ordered by getTimeInMS so audio and video interleave by time. 50 is only the initial
     * capacity, and the queue grows as needed; tasks with equal times come out in no set order.
     */
    private Queue<WriterTask> queue = new PriorityBlockingQueue<>(50, new Comparator<WriterTask>() {
        @Override
        public int compare(WriterTask o1, WriterTask o2) {
            return new Long(o1.getTimeInMS()).compareTo(o2.getTimeInMS());
        }
    });
    private final Object lock = new Object();
    private boolean stop = false;
    private FFOutputWriter ffOutputWriter;
    private boolean disableVideo;
    private boolean started = false;
    private FFOutputWriterListener listener;


    public FFRtmpOutputWriter(MediaClient wcsClient, String filePath, String stream, AudioConfig audioConfig, VideoConfig videoConfig, TimeBase timescaleOut, FFOutputWriterListener listener) {
        int bufsize = Settings.RTMP_OUTPUT_WRITER_BUFSIZE.getValue();
        ffOutputWriter = new FFOutputWriter(filePath, stream, audioConfig, videoConfig, timescaleOut, bufsize);
        this.log = wcsClient.getWCSClient().getLogger(LOGGER_NAME);
        this.listener = listener;
    }

    @Override
    public void run() {
        log.info("Started");
        try {
            // On init failure the writer has already released any native handle itself, so the
            // thread just reports and returns without calling close.
            ffOutputWriter.init(disableVideo);
        } catch (FFInitException e) {
            log.error("Failed to init rtmp writer!");
            listener.initFailed(e);
            return;
        }

        log.info("Init success");

        while (!stop) {
            try {
                WriterTask task = queue.poll();
                if (task != null) {
                    if (task instanceof AudioWriterTask) {
                        ffOutputWriter.writeAudio((AudioWriterTask) task);
                    } else {
                        ffOutputWriter.writeVideo((VideoWriterTask) task);
                    }
                } else {
                    // When the queue is empty the thread backs off for 20 ms instead of spinning.
                    Thread.sleep(20);
                }
            } catch (InterruptedException ie) {
                log.info("FFRtmpOutputWriterThread interrupted");
                listener.writeFailed(new WriteException("Interrupted!"));
                // Either failure ends the loop after the listener is told, and the close below
                // still runs.
                break;
            } catch (WriteException we) {
                listener.writeFailed(we);
                break;
            }
        }

        ffOutputWriter.close();
    }

    public void shutdown() {
        // The loop sees the flag at its next pass, so a task in progress finishes and tasks still
        // queued are never written.
        synchronized (lock) {
            if (!stop)
                stop = true;
        }
    }

    public void start(boolean disableVideo) {
        synchronized (lock) {
            if (!started) {
                // disableVideo must be set before super.start so run can read it. The started flag
                // turns repeated starts into no-ops, so Thread never throws
                // IllegalThreadStateException here.
                this.disableVideo = disableVideo;
                started = true;
                super.start();
            }
        }
    }

    @Override
    public void start() {
        synchronized (lock) {
            if (!started) {
                started = true;
                super.start();
            }
        }
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isNativeReady() {
        return ffOutputWriter != null && ffOutputWriter.isInitialized();
    }

    public VideoConfig getVideoConfig() {
        return ffOutputWriter.getVideoConfig();
    }

    public void addWriterTask(WriterTask task) {
        queue.add(task);
    }
}
