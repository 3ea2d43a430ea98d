package com.norvanix.media.generator;

import com.norvanix.media.codec.NumberUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Basic support for retrieving sound pressure level
 */
public class SoundLevelDetector {

	private static final Logger log = LoggerFactory
			.getLogger(SoundLevelDetector.class);
	
	/**
	 * In dB relative to amplitude 1.0; -50 dB is an RMS of about 0.00316.
	 */
	public static final double DEFAULT_THRESHOLD = -50.0;
	
	private final double threshold;
	
	/**
	 * Written by every isLevelBelow call without synchronization, so concurrent callers overwrite
	 * each other's reading.
	 */
	double level = 0;
	
	public SoundLevelDetector() {
		this(DEFAULT_THRESHOLD);
	}
	
	public SoundLevelDetector(double threshold) {
		this.threshold = threshold;
	}

	/**
	 * Compute the amplitude of the pcm buffer
	 * 
	 * @param samples
	 *            audio sample data.
	 * @return root–mean–square amplitude
	 */
	public static double computeRms(float samples[]) {
		double loudness = 0.0;
		for (int i = 0; i < samples.length; i++) {
			loudness += (samples[i] * samples[i]);
		}
		// An empty array divides 0 by 0 and returns NaN; a NaN level then compares false against
		// any threshold.
		return Math.sqrt(loudness / (double) (samples.length));
	}

	private static double computeLevel(float samples[]) {
		double value = computeRms(samples);
		return toDecibels(value);
	}

	/**
	 * Converts RMS amplitude to db
	 */
	private static double toDecibels(double value) {
		// Silent input gives RMS 0 and log10(0) is negative infinity, which is below every finite
		// threshold. Amplitude 1.0 gives 0 dB.
		return 20 * Math.log10(value);
	}

	/**
	 * Returns last tested sound level
	 */
	public double getLevel() {
		return level;
	}
	
	/**
	 * Determines whether SPL for sample lower than
	 * specified threshold
	 * @param samples input data
	 * @param threshold threshold in db
	 * @return true if SPL lower
	 * than specified threshold otherwise false
	 */
	public boolean isLevelBelow(float[] samples, double threshold) {
		// retrieve sound pressure (in db) from signal
		level = computeLevel(samples);
		if (log.isDebugEnabled()) {
			log.debug("SPL: " + level);
		}
		// The threshold argument is used here, not the field, so callers can test against any
		// level.
		return level < threshold;
	}
	
	public boolean isSilent(float[] samples) {
		return isLevelBelow(samples, threshold);
	}
	
	/**
	 * Determines if SPL for sample lower than threshold
	 * @param bytes input data
	 * @return true if SPL lower
	 * than threshold otherwise false
	 */
	public boolean isSilent(byte[] bytes) {
		// The byte layout is whatever NumberUtils.byteToFloat expects; the float scale it yields
		// decides what the dB values mean.
		return isSilent(NumberUtils.byteToFloat(bytes));
	}
}
