/*
 * Tracks audio metrics for one media session and sends them through the BaseStatistic path.
 * onPacket updates the codec id, rate window, lost count and sync value from each chunk and then
 * calls collectMetrics. collectMetrics builds a length-prefixed packet of the four AUDIO_METRICS
 * and sends it. getMetricValues returns the same values as a map.
 */
package com.norvanix.media.stats;

import com.norvanix.media.processing.AudioDataChunk;
import com.norvanix.oam.protocol.logflow.MetricType;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Audio statistics monitor for one media session
 */
public abstract class AudioStats extends BaseStatistic {

	private static final EnumSet<MetricType> AUDIO_METRICS = EnumSet.of(MetricType.AUDIO_SYNC,
																		MetricType.AUDIO_LOST,
																		MetricType.AUDIO_RATE,
																		MetricType.AUDIO_CODEC);

	protected BitrateWindow rateEstimator = new BitrateWindow();

	private int lostCount = 0;

	private long syncValue;
	private short codecId;

	/**
	 * AUDIO metrics collector
	 */
	@Override
	protected synchronized void collectMetrics() {
		// The keep-alive check runs before the active check, so keep-alives still go out while the
		// session is inactive.
		if (pingEnabled && System.currentTimeMillis() - lastSendTime > pingInterval) {
			sendKeepAlive();
		}
		if (!active) {
			return;
		}

		int messageSize = 0;

		writeBuffer.clear();

		// The placeholder is overwritten after flip. The header alone takes 2+8+8 = 18 bytes, and
		// the metric bytes follow it.
		writeBuffer.putShort((short) 0); // length
		writeBuffer.putLong(resource.seq); // session_key
		writeBuffer.putLong(System.currentTimeMillis()); // timestamp

		messageSize += writeLongMetric(MetricType.AUDIO_SYNC,syncValue);
	    messageSize += writeIntMetric(MetricType.AUDIO_LOST, lostCount);
		messageSize += writeLongMetric(MetricType.AUDIO_RATE, rateEstimator.getRate(System.currentTimeMillis()));
		messageSize += writeShortMetric(MetricType.AUDIO_CODEC, codecId);

		writeBuffer.flip();
		writeBuffer.putShort(0, (short) writeBuffer.limit()); // packet length

		// The packet is sent only when the metric writers reported a positive total size.
		if (messageSize > 0) {
			sendPingFrame();
		}

	}

	@Override
	public Map<String, Number> getMetricValues(){
		Map<String, Number> values = new HashMap<>();
		values.put(MetricType.AUDIO_SYNC.name(), syncValue);
		values.put(MetricType.AUDIO_LOST.name(), lostCount);
		values.put(MetricType.AUDIO_RATE.name(), rateEstimator.getRate(System.currentTimeMillis()));
		values.put(MetricType.AUDIO_CODEC.name(), codecId);
		return values;
	}

	AudioStats(String streamName, String sessionId) {
		super(streamName, sessionId, AUDIO_METRICS);

	}

	public void onPacket(AudioDataChunk chunk) {
        // The payload type is narrowed to short for the AUDIO_CODEC metric.
        this.codecId = (short) chunk.codec.getPt();

        if (isMetricsChanged())
            sendMetricDescription();
		long timestamp = System.currentTimeMillis();
		rateEstimator.record(chunk.getBytes().length, timestamp);
		// A chunk whose codec name is "lost-packet" still adds its byte length to the rate window
		// before it is counted as lost.
		if(chunk.codec.getName().equals("lost-packet")){
			lostCount++;
		}
		this.syncValue = chunk.sync;
		collectMetrics();
	}

	public long getRate() {
		return rateEstimator.getRate(System.currentTimeMillis());
	}

	public int getLostCount(){
		return lostCount;
	}
}
