/*
 * Runs a dedicated thread that feeds queued audio and video tasks into an FFOutputWriter for an
 * RTMP destination. Producers call addWriterTask from any thread, and tasks sit in a priority
 * queue ordered by their millisecond time, so the earliest queued task is written first whatever
 * order they arrived in. The thread is started through one of the start methods. It initializes
 * the native writer on the worker thread, then polls until a stop is requested or a write fails,
 * reports failures to the listener, and closes the writer on exit.
 */
package com.norvanix.media.output.ffmpeg;

import com.norvanix.media.utils.TimestampUnit;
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
    private FFOutputWriter ffOutputWriter;
    /**
     * Initial capacity 50 is only a starting size: PriorityBlockingQueue grows without bound, so
     * add never blocks or rejects a task.
     */
    private Queue<WriterTask> queue = new PriorityBlockingQueue<>(50, new Comparator<WriterTask>() {
        @Override
        public int compare(WriterTask task1, WriterTask task2) {
            return new Long(task1.getTimeInMS()).compareTo(task2.getTimeInMS());
        }
    });
    private final Object lock = new Object();
    private boolean stop = false;
    private FFOutputWriterListener listener;
    private boolean disableVideo;
    private boolean started = false;

    public FFRtmpOutputWriter(MediaClient mediaClient, String filePath, String initialDestDir, AudioConfig audioConfig, VideoConfig videoConfig, TimestampUnit timestampUnit, FFOutputWriterListener listener) {
        int bufferSize = Settings.RTMP_OUTPUT_WRITER_BUFSIZE.getValue(); 
        ffOutputWriter = new FFOutputWriter(filePath, initialDestDir, audioConfig, videoConfig, timestampUnit, bufferSize);
        log = mediaClient.getWCSClient().getLogger(LOGGER_NAME);
        this.listener = listener;
    }

    @Override
    public void run() {
        log.info("Started");
            try {
            // Init runs on the worker thread with the disableVideo flag recorded by
            // start(boolean); the plain start() leaves it false. On failure the listener gets
            // initFailed, and both the loop and close are skipped.
            ffOutputWriter.init(disableVideo);
        } catch (FFInitException e) {
            log.error("Failed to init rtmp writer!");
            listener.initFailed(e);
            return;
        }
            log.info("Init success");
        while (!stop) {
            WriterTask task;
            try {
                task = queue.poll();
                if (task != null) {
                    // Any task that is not an AudioWriterTask is cast to VideoWriterTask.
                    if (task instanceof AudioWriterTask) {
                        ffOutputWriter.writeAudio((AudioWriterTask) task);
                    } else {
                        ffOutputWriter.writeVideo((VideoWriterTask) task);
                    }
                } else { 
                        // When the queue is empty, the loop backs off for 20 ms instead of
                        // spinning; an interrupt during this sleep ends the loop.
                        Thread.sleep(20);
                }
            } catch (InterruptedException e) {
                    log.info("FFRtmpOutputWriterThread interrupted");
                    listener.writeFailed(new WriteException("Interrupted!"));
                break;
            } catch (WriteException e) {
                listener.writeFailed(e);
                break;
            }
        }
        // Reached after a stop request, an interrupt or a write failure, so the writer is closed
        // on each of these exits.
        ffOutputWriter.close();
    }

    /**
     * Only requests a stop. The loop finishes its current task before checking the flag, and a
     * thread sleeping in the 20 ms back-off sees it on the next cycle.
     */
    public void shutdown() {
        synchronized (lock) {
            if (!stop) {
                stop = true;
                        }
        }
    }

    public void start(boolean disableVideo) {
        synchronized (lock) {
            // The started flag, checked under the lock, keeps Thread.start from being called
            // twice, which would throw IllegalThreadStateException.
            if (!started) {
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
        // Becomes true only after init on the worker thread has succeeded.
        boolean ready = ffOutputWriter != null && ffOutputWriter.isInitialized();
        return ready;
    }

    public VideoConfig getVideoConfig() {
        return ffOutputWriter.getVideoConfig();
    }

    public void addWriterTask(WriterTask wt) {
        queue.add(wt);
    }

}
