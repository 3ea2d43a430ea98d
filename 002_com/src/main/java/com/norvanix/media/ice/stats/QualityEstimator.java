package com.norvanix.media.ice.stats;

import com.norvanix.sdk.setting.Settings;

import com.norvanix.media.stats.VideoStats;

/**
 * Estimates stream quality using Kalman filtering of measurements supplied
 * 
 */
public class QualityEstimator {

	/**
	 * All thresholds are in percent of the mean of the smoothed rate and the raw bitrate. Readings
	 * at or below 20 percent count as PERFECT, up to 50 percent as GOOD, and above that as BAD.
	 */
	private static final int GOOD_THRESHOLD_PERCENT = 20;
	private static final int BAD_THRESHOLD_PERCENT = 50;
	/**
	 * Below 50000 bits in one interval, only a difference above 150 percent marks the stream BAD.
	 */
	private static final int LOW_BITRATE_THRESHOLD = 50000;
	private static final int LOW_BITRATE_BAD_THRESHOLD_PERCENT = 150;
	private final int qualityTimeoutMs;
	// In milliseconds
	private long lastUpdate;
	private QualityLevel quality;
	private final KalmanFilter rateFilter = new KalmanFilter();
	private final KalmanFilter delayFilter = new KalmanFilter();
	private double smoothedRate;
	private double smoothedDelay;
	private VideoStats source;
	private long lastBits = 0;

	/**
	 * Creates a new instance of {@link QualityEstimator}
	 */
	public QualityEstimator(VideoStats source) {
		super();
		this.qualityTimeoutMs = Settings.CDN_CONNECTION_QUALITY_CALCULATION_TIMEOUT_MS.getValue();
		this.source = source;
	}

	/**
	 * Updates the quality level from the supplied measurement and the bits received since the last update
	 * 
	 * @param delay
	 *            the measured value
	 */
	public void update(int delay) {
		// The bitrate here is the count of bits received since the previous update, not a
		// per-second rate unless updates come once a second.
		long totalBits = source.getTotalBytes() * 8L;
		// The cast to int overflows if more than about 2^31 bits arrive between two updates.
		int bitrate = (int) (totalBits - lastBits);
		lastUpdate = System.currentTimeMillis();
		smoothedRate = rateFilter.update(delay);
		smoothedDelay = delayFilter.update(bitrate);

		// Example: rate 100000 and 80000 with bitrate 90000 gives 20000 / 95000, about 21 percent,
		// which is GOOD.
		double percent = Math.abs((smoothedRate - smoothedDelay) / ((smoothedRate + bitrate) / 2)) * 100;

		//Too low bitrate, use different rules
		if (smoothedRate < LOW_BITRATE_THRESHOLD || bitrate < LOW_BITRATE_THRESHOLD) {
			if (percent > LOW_BITRATE_BAD_THRESHOLD_PERCENT) {
				quality = QualityLevel.BAD;
			} else {
				quality = QualityLevel.PERFECT;
			}
		} else {
			if (percent > BAD_THRESHOLD_PERCENT) {
				quality = QualityLevel.BAD;
			} else if (percent > GOOD_THRESHOLD_PERCENT) {
				quality = QualityLevel.GOOD;
			} else {
				quality = QualityLevel.PERFECT;
			}
		}
		// Saved last, so the next call measures only bits received after this one.
		lastBits = totalBits;
	}

	/**
	 * @return current quality level of the stream or {@link QualityLevel#UNKNOWN} if last measurement was too long ago
	 */
	public QualityLevel getQuality() {
		// After qualityTimeoutMs without an update the result is UNKNOWN. Before the first update,
		// lastUpdate is 0, so the result is also UNKNOWN.
		if (System.currentTimeMillis() - lastUpdate > qualityTimeoutMs) {
			return QualityLevel.UNKNOWN;
		} else {
			return quality;
		}
	}
	
	public double getSmoothedRate() {
		return smoothedRate;
	}
	
	public double getSmoothedDelay() {
		return smoothedDelay;
	}
}
