/*
 * Tracks video metrics for one media session. onFrame updates byte, frame-rate, codec, frame-type,
 * size and sync figures from each depacketizer. It then pushes them through collectMetrics, which
 * writes a length-prefixed packet of VIDEO_METRICS values, and it optionally feeds an idle-bitrate
 * monitor. getMetricValues and the getters read the same fields at call time. The idle features
 * depend on a Settings flag read at construction, and the monitor exists only when that flag is
 * on.
 */
package com.norvanix.media.stats;

import com.norvanix.media.depacketizer.AbstractDepacketizer;
import com.norvanix.media.depacketizer.FlvFrameDepacketizer;
import com.norvanix.media.frame.timing.Frame;
import com.norvanix.media.frame.timing.FrameType;
import com.norvanix.media.frame.video.nal.H264AccessUnit;
import com.norvanix.oam.protocol.logflow.MetricType;
import com.norvanix.sdk.setting.Settings;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Video statistics monitor for one media session
 */
public abstract class VideoStats extends BaseStatistic {

	private static final EnumSet<MetricType> VIDEO_METRICS = EnumSet.of(MetricType.VIDEO_HEIGHT,
			MetricType.VIDEO_WIDTH,
			MetricType.VIDEO_SYNC,
			MetricType.VIDEO_PLI,
			MetricType.VIDEO_NACK,
			MetricType.VIDEO_LOST,
			MetricType.VIDEO_RATE,
			MetricType.VIDEO_FPS,
			MetricType.VIDEO_CODEC,
			MetricType.VIDEO_B_FRAMES,
			MetricType.VIDEO_K_FRAMES,
			MetricType.VIDEO_P_FRAMES);

	protected BitrateWindow rateEstimator = new BitrateWindow();

	protected FpsMeter fpsEstimator = new FpsMeter();

    /**
     * Stays null when idle monitoring is disabled. Every use is guarded by idleMonitoringEnabled.
     */
    protected SlidingWindowAverage bitrateMonitor;
    /**
     * Both settings are read once per instance, so later setting changes do not affect an existing
     * session.
     */
    protected final boolean idleMonitoringEnabled = Settings.STREAM_IDLE_BITRATE_MONITORING.getValue();
    protected final long idleThresholdBps = Settings.STREAM_IDLE_BITRATE_MONITORING_THRESHOLD_BPS.getValue();

	/*
	 * Video image size
	 */
	protected int width = 0;
	protected int height = 0;

	protected long pliCount = 0;

	protected short codecId = 0;

	protected long nackCount = 0;

	private long lastSync;

	private long bFrameCount = 0;

	private long kFrameCount = 0;

	private long pFrameCount = 0;
	private long totalBytes;

	private int gopSize = 0;

	private int framesSinceKey = 0;

	protected int lostCount = 0;

	/**
	 * VIDEO metrics collector
	 */
	@Override
	protected synchronized void collectMetrics() {
		// As in the audio collector, keep-alives are checked before the active flag, so they
		// continue while the session is inactive.
		if (pingEnabled && System.currentTimeMillis() - lastSendTime > pingInterval) {
			sendKeepAlive();
		}
		if (!active) {
			return;
		}

		int messageSize = 0;

		writeBuffer.clear();

		// The placeholder length is patched after flip with the buffer limit. The limit counts the
		// whole packet, including the 18-byte header.
		writeBuffer.putShort((short) 0); // length
		writeBuffer.putLong(resource.seq); // session_key
		writeBuffer.putLong(System.currentTimeMillis()); // timestamp

		// Dimensions are narrowed to short, so values above 32767 wrap.
		messageSize += writeShortMetric(MetricType.VIDEO_HEIGHT, (short) height);
		messageSize += writeShortMetric(MetricType.VIDEO_WIDTH, (short) width);

		messageSize += writeLongMetric(MetricType.VIDEO_SYNC, lastSync);
		messageSize += writeLongMetric(MetricType.VIDEO_PLI, pliCount);
		messageSize += writeLongMetric(MetricType.VIDEO_NACK, nackCount);
		messageSize += writeLongMetric(MetricType.VIDEO_LOST, lostCount);

		messageSize += writeLongMetric(MetricType.VIDEO_RATE, rateEstimator.getRate(System.currentTimeMillis()));
		messageSize += writeLongMetric(MetricType.VIDEO_FPS, fpsEstimator.getRate(System.currentTimeMillis()));
		messageSize += writeShortMetric(MetricType.VIDEO_CODEC, codecId);
        messageSize += writeLongMetric(MetricType.VIDEO_B_FRAMES, bFrameCount);
        messageSize += writeLongMetric(MetricType.VIDEO_K_FRAMES, kFrameCount);
        messageSize += writeLongMetric(MetricType.VIDEO_P_FRAMES, pFrameCount);

		writeBuffer.flip();
		writeBuffer.putShort(0, (short) writeBuffer.limit()); // packet length

		if (messageSize > 0) {
			sendPingFrame();
		}

	}

	/**
	 * GOP size appears only in this map. It is neither in VIDEO_METRICS nor written by
	 * collectMetrics.
	 */
	@Override
	public Map<String, Number> getMetricValues(){
		Map<String, Number> values = new HashMap<>();
		values.put(MetricType.VIDEO_HEIGHT.name(), height);
		values.put(MetricType.VIDEO_WIDTH.name(), width);
		values.put(MetricType.VIDEO_SYNC.name(), lastSync);
		values.put(MetricType.VIDEO_PLI.name(), pliCount);
		values.put(MetricType.VIDEO_NACK.name(), nackCount);
		values.put(MetricType.VIDEO_LOST.name(), lostCount);
		values.put(MetricType.VIDEO_RATE.name(), rateEstimator.getRate(System.currentTimeMillis()));
		values.put(MetricType.VIDEO_FPS.name(), fpsEstimator.getRate(System.currentTimeMillis()));
		values.put(MetricType.VIDEO_CODEC.name(), codecId);
		values.put(MetricType.VIDEO_B_FRAMES.name(), bFrameCount);
		values.put(MetricType.VIDEO_K_FRAMES.name(), kFrameCount);
		values.put(MetricType.VIDEO_P_FRAMES.name(), pFrameCount);
		values.put(MetricType.VIDEO_GOP_SIZE.name(), gopSize);
		return values;
	}

	VideoStats(String streamName, String sessionId) {
		super(streamName, sessionId, VIDEO_METRICS);
        if (idleMonitoringEnabled)
            bitrateMonitor = new SlidingWindowAverage(Settings.STREAM_IDLE_BITRATE_MONITORING_WINDOW_SEC.getValue());
	}

	public void onFrame(AbstractDepacketizer depacketizer) {

        if (isMetricsChanged())
            sendMetricDescription();
        long timestamp = System.currentTimeMillis();
        // The value taken from getFlags is what accumulates as the frame's byte count and feeds
        // the rate window.
        totalBytes += depacketizer.getFlags();
        fpsEstimator.record(1, timestamp);
		rateEstimator.record(depacketizer.getFlags(), timestamp);
        // media type code of the frame's codec
        if(depacketizer instanceof H264AccessUnit){
            codecId = 119;
        }else if(depacketizer instanceof Frame){
            codecId = 120;
        }else if(depacketizer instanceof FlvFrameDepacketizer){
            codecId = 127;
        }

		// Calling equals on the constant handles a null header, which simply matches no frame
		// type. Only key frames update width and height, from getPayloadType and getClockRate.
		if (FrameType.videoFrameKey.equals(depacketizer.getHeader())) {
			this.width = depacketizer.getPayloadType();
			this.height = depacketizer.getClockRate();
			kFrameCount++;
			// The frame count since the previous key frame becomes the GOP size, and the new key
			// frame starts the count at 1. For example, K, P, P, B, K gives gopSize 4 at the
			// second K. The first key frame gives 0.
			gopSize = framesSinceKey;
			framesSinceKey = 1;
		}else{
			// Frame types other than key, B and plain delta change neither the counters nor
			// framesSinceKey.
			if(FrameType.videoFrameDeltaB.equals(depacketizer.getHeader())) {
				framesSinceKey++;
				bFrameCount++;
			}else if(FrameType.videoFrameDelta.equals(depacketizer.getHeader())){
				framesSinceKey++;
				pFrameCount++;
			}
		}
		this.lastSync = depacketizer.getSeqNumber();
		// Metrics are pushed on every frame, so the send rate follows the frame rate.
		collectMetrics();
        if (idleMonitoringEnabled) {
            // The rate is sampled at this frame's timestamp, after the frame has been recorded.
            bitrateMonitor.addSample(rateEstimator.getRate(timestamp), timestamp);
            if(LOG.isDebugEnabled()) {
                LOG.debug("Mean rate " + bitrateMonitor.averageAt(timestamp) + " session " + getSessionId());
            }
        }
	}

	/**
	 * Returns -1 when idle monitoring is off.
	 */
	public long getIdleBitrate() {
        if (!idleMonitoringEnabled) return -1;
        return bitrateMonitor.averageAt(System.currentTimeMillis());
    }

    public boolean isIdle() {
        if (!idleMonitoringEnabled) return false;
        long timestamp = System.currentTimeMillis();
        long mean = bitrateMonitor.averageAt(timestamp);
        // A mean of -1 or below never counts as idle. Otherwise the session is idle only when the
        // mean is strictly under the configured threshold.
        return mean > -1 && mean < idleThresholdBps;
    }

    /**
	 * Returns total bytes counted over all frames
	 */
	public long getTotalBytes() {
		return totalBytes;
	}

	public long getBitrate() {
		return rateEstimator.getRate(System.currentTimeMillis());
	}

	public int getFps() {
		// The estimator's rate is truncated to int.
		return (int) fpsEstimator.getRate(System.currentTimeMillis());
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public long getPliCount() {
		return pliCount;
	}

	public long getNackCount() {
		return nackCount;
	}

	public long getBFrameCount() {
		return bFrameCount;
	}
}
