/*
 * Writes periodic CSV rows of audio and video statistics for one media session to metrics/<session
 * id>.csv. start opens the file and writes the header. record appends at most one row per interval
 * for the requested direction, and stop closes the file. record does nothing before start or after
 * stop. All three methods hold the same lock, so no row is written while the file is being opened
 * or closed.
 */
package com.norvanix.media.session;

import com.norvanix.oam.protocol.logflow.MetricType;
import com.norvanix.sdk.config.Config;
import com.norvanix.server.commons.rmi.operations.exception.DebugException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetricRecorder {

    private static final String DEBUGGER_LOGGER_NAME = "_com.norvanix.media.MediaSessionDebugger";
    protected static final Logger LOG = LoggerFactory.getLogger(DEBUGGER_LOGGER_NAME);
    private static final String CSV_HEADER = "TS, VIDEO_RATE, VIDEO_SYNC, VIDEO_FPS, VIDEO_NACK, VIDEO_LOST, VIDEO_PLI, VIDEO_B_FRAMES, VIDEO_P_FRAMES, VIDEO_K_FRAMES, AUDIO_RATE, AUDIO_SYNC, AUDIO_LOST\n";
    private static final String CSV_ROW_FORMAT = "%d, %d, %d, %d, %d, %d, %d, %d, %d, %d, %d, %d, %d\n";
    private static final String METRICS_DIRECTORY = "metrics/";
    private static final String CSV_EXTENSION = ".csv";

    private final Object lock = new Object();
    private MediaSession session;
    private OutputStream output;
    /**
     * Minimum gap between rows, in milliseconds; it stays 0 until start sets it.
     */
    private int intervalMillis;
    /**
     * Time of the last row attempt. It is updated even when the write fails.
     */
    private long lastRecordedMillis;

    public MetricRecorder(MediaSession session) {
        this.session = session;
    }

    public void record(PacketDirection packetDirection) {
        // The time is read before taking the lock, so a thread that had to wait on the lock
        // compares and writes the time at which it arrived.
        long current = System.currentTimeMillis();
        synchronized (lock) {
            // A row is skipped while less than intervalMillis has passed since the last one. With
            // an interval of 1000 and a last row at 5000, a call at 5800 gives 4800 < 5000 and
            // returns, while a call at 6000 gives 5000, which is not smaller, and writes.
            if (current - intervalMillis < lastRecordedMillis) {
                return;
            }
            if (output == null) {
                return;
            }

            Map<String, Number> videoSStats;
            Map<String, Number> audioSStats;
            VideoSession videoSession = session.getVideoSession();
            AudioSession audioSession = session.getAudioSession();
            // OUTBOUND reads the outgoing video statistics and the audio metrics. Every other
            // direction reads the incoming video statistics and the session metrics.
            if (packetDirection.equals(PacketDirection.OUTBOUND)) {
                videoSStats = videoSession.getOutgoingVideoStatistics().getMetricValues();
                audioSStats = audioSession.getAudioMetrics().getMetricValues();
            } else {
                videoSStats = videoSession.getIncomingVideoStatistics().getMetricValues();
                audioSStats = audioSession.getSessionMetrics().getMetricValues();
            }

            // Match columns by metric name, not by variable name: videoLostPr holds VIDEO_SYNC,
            // audioFps holds AUDIO_RATE and audioQueue holds AUDIO_SYNC. The values are passed to
            // the row in the header's column order.
            long rate = videoSStats.get(MetricType.VIDEO_RATE.name()).longValue();
            long videoFps = videoSStats.get(MetricType.VIDEO_FPS.name()).longValue();
            long videoNack = videoSStats.get(MetricType.VIDEO_NACK.name()).longValue();
            long videoLost = videoSStats.get(MetricType.VIDEO_LOST.name()).longValue();
            long videoPLI = videoSStats.get(MetricType.VIDEO_PLI.name()).longValue();
            long videoLostPr = videoSStats.get(MetricType.VIDEO_SYNC.name()).longValue();
            long videoBFrames = videoSStats.get(MetricType.VIDEO_B_FRAMES.name()).longValue();
            long videoPFrames = videoSStats.get(MetricType.VIDEO_P_FRAMES.name()).longValue();
            long videoKFrames =videoSStats.get(MetricType.VIDEO_K_FRAMES.name()).longValue();
            long audioFps =audioSStats.get(MetricType.AUDIO_RATE.name()).longValue();
            long audioQueue =audioSStats.get(MetricType.AUDIO_SYNC.name()).longValue();
            long audioLost =audioSStats.get(MetricType.AUDIO_LOST.name()).longValue();

            try {
                output.write(String.format(CSV_ROW_FORMAT, current, rate, videoLostPr, videoFps, videoNack, videoLost, videoPLI, videoBFrames, videoPFrames, videoKFrames, audioFps, audioQueue, audioLost).getBytes());
            } catch (IOException e) {
                LOG.warn("Error while recording metric", e);
            }
            // Set after the write attempt, so a failed write still waits a full interval before
            // the next row is tried.
            lastRecordedMillis = current;
        }
    }

    public void start(int intervalMillis) throws IOException, DebugException {
        synchronized (lock) {
            // A second start without a stop in between is rejected instead of replacing the open
            // stream.
            if (output != null) {
                throw new DebugException("Metric recorder already started");
            }
            // The path is resolved through Config.getFullPath, and FileOutputStream overwrites an
            // existing file, so restarting for the same session id discards the earlier rows.
            File file = new File(Config.getFullPath(METRICS_DIRECTORY + session.getId() + CSV_EXTENSION));
            file.getParentFile().mkdirs();
            output = new FileOutputStream(file);
            this.intervalMillis = intervalMillis;
            output.write(CSV_HEADER.getBytes());
        }
    }

    public void stop() throws IOException {
        synchronized (lock) {
            if (output != null) {
                output.close();
                // Clearing the field lets start be called again and makes record return early
                // until then.
                output = null;
            }
        }
    }
}
