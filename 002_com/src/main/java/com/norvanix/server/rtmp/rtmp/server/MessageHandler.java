package com.norvanix.server.rtmp.rtmp.server;

import com.norvanix.server.rtmp.rtmp.RtmpMessage;

import org.slf4j.Logger;

/**
 * Counts the media messages an RTMP pull reads and reports them to the stream's logger once a
 * second; chunk size changes are reported as they come. A null logger (stream not yet connected)
 * only counts.
 */
public class MessageHandler {

    private static final long REPORT_INTERVAL_MS = 1000;

    private long audioMessages;
    private long videoMessages;
    private long bytes;
    private long lastReport = System.currentTimeMillis();

    /**
     * Called before each message: reports and resets the counters once the interval has passed.
     */
    public synchronized void beforeWrite(Logger logger) {
        long now = System.currentTimeMillis();
        // Inside the interval nothing is reported and the counters keep growing; the first report
        // comes a second after construction, not after the first message.
        if (now - lastReport < REPORT_INTERVAL_MS) {
            return;
        }
        if (logger != null && logger.isDebugEnabled()) {
            logger.debug("RTMP in: audio " + audioMessages + ", video " + videoMessages + " messages, " + bytes + " bytes in " + (now - lastReport) + " ms");
        }
        // Counters reset even with a null or non-debug logger, so each report covers only its own
        // interval.
        audioMessages = 0;
        videoMessages = 0;
        bytes = 0;
        lastReport = now;
    }

    public synchronized void handle(Logger logger, RtmpMessage message) {
        switch (message.getHeader().getType()) {
            case AUDIO:
                audioMessages++;
                break;
            case VIDEO:
                videoMessages++;
                break;
            default:
                break;
        }
        // Every message adds its header size to bytes, including types not counted as audio or
        // video.
        bytes += message.getHeader().getSize();
        if (logger != null && logger.isTraceEnabled()) {
            logger.trace("RTMP in " + message);
        }
    }

    public void handleChunkSize(Logger logger, int chunkSize) {
        if (logger != null) {
            logger.info("RTMP chunk size " + chunkSize);
        }
    }
}
