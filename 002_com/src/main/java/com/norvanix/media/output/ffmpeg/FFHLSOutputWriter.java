/*
 * Runs one FFOutputWriter in HLS mode on its own thread and deletes its output directory when it
 * stops. Tasks added from outside go into a time-ordered queue. run initializes the native writer,
 * then polls and writes tasks until shutdown sets the stop flag, an interrupt arrives or a write
 * fails, and it reports failures to the listener. Configuration is fixed in the constructor, so
 * several interface methods do nothing here.
 */
package com.norvanix.media.output.ffmpeg;

import com.norvanix.media.utils.TimestampUnit;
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
     * Orders tasks by getTimeInMS, earliest first, so interleaved audio and video reach the writer
     * in time order. The capacity of 50 is only the starting size.
     */
    private Queue<WriterTask> queue = new PriorityBlockingQueue<WriterTask>(50,
            new Comparator<WriterTask>() {
                @Override
                public int compare(WriterTask task1, WriterTask task2) {
                    Long left = new Long(task1.getTimeInMS());
                    Long right = new Long(task2.getTimeInMS());
                    return left.compareTo(right);
                }
            });
    private final Object lock = new Object();
    private boolean stop = false;
    private FFOutputWriter ffOutputWriter;
    private boolean started = false;
    private FFOutputWriterListener listener;

    public FFHLSOutputWriter(MediaClient mediaClient, String filePath, String stream,
                             AudioConfig audioConfig, VideoConfig videoConfig, TimestampUnit timescaleOut,
                             FFOutputWriterListener listener) {
        ffOutputWriter = new FFOutputWriter(filePath, stream, audioConfig, videoConfig, timescaleOut);
        // HLS mode is read from settings here, before init runs on the writer thread, because init
        // reads this flag to apply the HLS settings.
        ffOutputWriter.setHls(Settings.HLS_ENABLED.getValue());
        log = mediaClient.getWCSClient().getLogger(LOGGER_NAME);
        this.listener = listener;
    }

    @Override
    public void run() {
        log.info("Started");
        try {
            ffOutputWriter.init();
        } catch (FFInitException e) {
            log.error("Failed to init rtmp writer!");
            listener.initFailed(e);
            // When init fails, the thread ends without closing the writer or deleting the
            // directory.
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
                        ffOutputWriter.writeVideo(((VideoWriterTask) writerTask));
                    }
                } else {
                    // A short sleep when the queue is empty. The stop flag is checked on each
                    // pass, so tasks still queued at shutdown are never written.
                    sleep(5);
                }

            } catch (InterruptedException e) {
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
            // The directory is everything before the last slash: /data/hls/s1/index.m3u8 gives
            // /data/hls/s1, which is deleted with all its files. filePath must contain a slash.
            String dir = filePath.substring(0, filePath.lastIndexOf("/"));
            if (log.isDebugEnabled()) {
                log.debug("Removing hls directory " + dir);
            }
            FileUtils.deleteDirectory(new File(dir));
        } catch (IOException e) {
            log.error("Failed to remove files in directory");
        }
    }

    @Override
    public void shutdown() {
        if (log.isDebugEnabled()) {
            log.debug("shutdown");
        }
        synchronized (lock) {
            if (!stop) {
                // run finishes its current task, then leaves the loop, closes the writer and
                // deletes the directory.
                stop = true;
            }
        }
    }

    @Override
    public void setMediaClient(MediaClient mediaClient) {
        //ignore
    }

    @Override
    public void start() {
        synchronized (lock) {
            // The started flag makes repeated start calls harmless, since Thread.start on a thread
            // already started throws IllegalThreadStateException.
            if (!started) {
                started = true;
                super.start();
            }
        }
    }

    @Override
    public void setConfig(AudioConfig audio, VideoConfig video, FFOutputWriterListener listener) {
        //ignore
    }

    @Override
    public byte[] getRawSegment(String segmentName) {
        // Returns an empty array for every segment name.
        return new byte[0];
    }

    @Override
    public boolean isNativeReady() {
        // True only after init in run has succeeded.
        return ffOutputWriter != null && ffOutputWriter.isInitialized();
    }

    @Override
    public void init() {
        //ignore
    }

    @Override
    public boolean isStarted() {
        return started;
    }

    @Override
    public VideoConfig getVideoConfig() {
        return ffOutputWriter.getVideoConfig();
    }

    @Override
    public void addWriterTask(WriterTask writerTask) {
        queue.add(writerTask);
    }

}
