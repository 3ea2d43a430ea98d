/*
 * Keeps a per-stream state machine that switches between BUFFERING and BUFFERED each time an audio
 * or video frame arrives. onAudioFrame and onVideoFrame record arrival rates and then call
 * updateState. While BUFFERING it waits until each active sink holds bufferMs of data, trims each
 * sink to that tail, checks the arrival rates, cuts the leading part of one sink so its start
 * matches the other, shifts both onto the mixer clock and then moves to BUFFERED. While BUFFERED
 * it records the audio event rate, and it trims and shifts again whenever the buffers grow past
 * bufferMs. resetToBuffering and restartIfStale push the state back to BUFFERING.
 */
package com.norvanix.media.mixerimpl.session;

import com.norvanix.media.mixer.MixerClock;
import com.norvanix.media.stats.FpsMeter;
import com.norvanix.media.stats.RateEstimator;
import com.norvanix.server.commons.rmi.data.impl.MixerConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tracks the buffering state of a mixer stream and aligns its audio and video buffers.
 */
public class BufferController {
	private static final Logger LOG = LoggerFactory.getLogger(BufferController.class);
	private final MixerStream stream;
	private final MixerClock mixer;
	/**
	 * Target buffer depth in ms; it is both the minimum needed to leave BUFFERING and the tail
	 * length kept by trimming.
	 */
	private final int bufferMs;
	private final int stableFpsThreshold;
	private final int alignToleranceMs;
	private final double upperRateThreshold;
	private final double lowerRateThreshold;
	private boolean ratePending = false;
	private final RateEstimator videoRate = new RateEstimator(1000);
	private final RateEstimator audioRate = new RateEstimator(1000);
	private final FpsMeter eventRate = new FpsMeter();
	/**
	 * Stays -1 until the first in-bounds update while BUFFERED; restartIfStale reads it.
	 */
	private long lastEventRate = -1;
	/**
	 * Each controller starts BUFFERING, so input streams hold back frames until the first
	 * successful tryBuffer.
	 */
	private StreamState state = StreamState.BUFFERING;

	protected BufferController(final MixerStream stream, MixerClock mixer, MixerConfig config) {
		this.stream = stream;
		this.mixer = mixer;
		this.bufferMs = config.getMixerInBufferingMs();
		this.stableFpsThreshold = config.getMixerVideoStableFpsThreshold();
		this.alignToleranceMs = bufferMs / 4;
		this.upperRateThreshold = config.getMixerIncomingTimeRateUpperThreshold();
		this.lowerRateThreshold = config.getMixerIncomingTimeRateLowerThreshold();
	}

	protected void onVideoFrame(long time) {
		videoRate.addSample(time, System.currentTimeMillis());
		updateState();
	}

	protected void onAudioFrame(long time) {
		long now = System.currentTimeMillis();
		audioRate.addSample(time, now);
		// Only audio arrivals feed the event rate, so lastEventRate measures audio frames per
		// interval.
		eventRate.record(1, now);
		updateState();
	}

	protected void updateState() {
		switch (state) {

			case BUFFERING: tryBuffer(); break;
			case BUFFERED: maintainBuffered(); break;
			default:
				LOG.error("Unknown stream state "+state);
		}
	}

	/**
	 * The steps run in a fixed order: enough data, trim, rate check, align, shift. A failed rate
	 * check returns after trimming, so the next call trims again.
	 */
	private void tryBuffer() {
		if (state.equals(StreamState.BUFFERED)) return;

		if (!hasMinimumData()) {
			if (LOG.isDebugEnabled()) LOG.debug("Not buffered");
			return;
		}
		trimBuffers();

		if (isRateOutOfBounds()) {
			if (LOG.isDebugEnabled()) LOG.debug("Rate out of boundaries");
			return;
		}

		// A failed alignment is only logged; the stream still becomes BUFFERED with unaligned
		// starts.
		if (!alignStreams()) {
			if (LOG.isDebugEnabled()) LOG.debug("Failed to align stream");
		}
		alignStartTimes();

		if (LOG.isDebugEnabled()) LOG.debug("BUFFERED A:"+(stream.getAudioSink() != null ? stream.getAudioSink().getBufferedDuration() : "NA")+" V:"+(stream.getVideoSink() != null ? stream.getVideoSink().getBufferedDuration() : "NA")+ " R:"+audioRate.getRate(System.currentTimeMillis()));
		setState(StreamState.BUFFERED);
		ratePending = false;
	}

	private void maintainBuffered() {
		if (isRateOutOfBounds()) {
			if (LOG.isDebugEnabled()) LOG.debug("Rate out of boundaries");
			return;
		}
		// Updated only when the rates are in bounds, so restartIfStale sees the last accepted
		// reading.
		lastEventRate = eventRate.getRate(System.currentTimeMillis());

		// Strictly more than bufferMs is needed, so a buffer at exactly bufferMs is left alone.
		if (hasBufferedEnough()) {
			trimBuffers();
			alignStartTimes();
		}
	}

	private boolean hasBufferedEnough() {
		if (stream.hasAudioSink() && stream.isVideoActive()) {
			return stream.getAudioSink().getBufferedDuration() > bufferMs && stream.getVideoSink().getBufferedDuration() > bufferMs;
		}
		if (stream.hasAudioSink()) {
			return stream.getAudioSink().getBufferedDuration() > bufferMs;
		}
		if (stream.isVideoActive()) {
			return stream.getVideoSink().getBufferedDuration() > bufferMs;
		}
		return false;
	}

	private boolean isAligned() {
		if (stream.hasAudioSink() && stream.isVideoActive()) {
			long diff = Math.abs(stream.getAudioSink().getBufferedDuration() - stream.getVideoSink().getBufferedDuration());
			if (diff > alignToleranceMs) {
				if (LOG.isDebugEnabled()) LOG.debug("Not aligned a:"+stream.getAudioSink().getBufferedDuration()+" v:"+stream.getVideoSink().getBufferedDuration()+ " abs "+(diff));
				return false;
			}
		}

		return true;
	}

	/**
	 * Drops the leading part of whichever sink starts earlier, up to the other's first key, but
	 * only if their spans overlap. Example: audio 1000–3000 and video 1200–3000 removes audio keys
	 * up to and including 1200. Equal starts, no overlap or a single sink return false.
	 */
	private boolean alignStreams() {
		if (stream.hasAudioSink() && stream.isVideoActive()) {
			long af = stream.getAudioSink().getFirstTime();
			long vf = stream.getVideoSink().getFirstTime();
			long al = stream.getAudioSink().getLastTime();
			long vl = stream.getVideoSink().getLastTime();

			if (af > vf) {
				if (vl > af) {
					stream.getVideoSink().discardUntil(af);
					return true;
				}
				if (LOG.isDebugEnabled()) LOG.debug("Failed to align video to audio, v:"+vf+"-"+vl+" a:"+af+"-"+al);
			} else if (af < vf) {
				if (al > vf) {
					stream.getAudioSink().discardUntil(vf);
					return true;
				}
				if (LOG.isDebugEnabled()) LOG.debug("Failed to align audio to video, v:"+vf+"-"+vl+" a:"+af+"-"+al);
			}
		}
		return false;
	}

	private boolean isRateOutOfBounds() {
		final long time = System.currentTimeMillis();

		if (stream.isVideoActive() && hasVideo()) {
			if (!isRateAcceptable(audioRate.getRate(time))) {
				return true;
			}
		}

		if (stream.hasAudioSink()) {
			if (!isRateAcceptable(videoRate.getRate(time))) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Bounds are exclusive: with limits 0.9 and 1.1, a rate of exactly 1.1 is rejected.
	 */
	private boolean isRateAcceptable(double rate){
		// While a rate check is pending any rate is accepted
		if (ratePending) {
			return true;
		}

		if (rate < upperRateThreshold && rate > lowerRateThreshold) {
			return true;
		}

		return false;
	}

	/**
	 * Each present sink needs at least bufferMs; with no audio sink and no real video this returns
	 * true.
	 */
	private boolean hasMinimumData() {
		if (stream.hasAudioSink() && stream.getAudioSink().getBufferedDuration() < bufferMs) return false;
		if (stream.isVideoActive()  && hasVideo() && stream.getVideoSink().getBufferedDuration() < bufferMs) return false;

		return true;
	}

	/**
	 * Keeps about bufferMs at the end of each sink. With both sinks the earlier cut point is used
	 * for both, so neither loses data the other still has. Example: bufferMs 500, audio last key
	 * 2000 gives 1500, video last key 1900 gives 1400, and both discard keys up to 1400.
	 */
	private void trimBuffers() {
		if (stream.hasAudioSink() && stream.isVideoActive() && hasVideo()) {
			long af = stream.getAudioSink().seekKey(bufferMs);
			long vf = stream.getVideoSink().seekKey(bufferMs);
			long min = Math.min(af, vf);

			stream.getAudioSink().discardUntil(min);
			stream.getVideoSink().discardUntil(min);
		} else {
			if (stream.hasAudioSink()) {
				stream.getAudioSink().discardUntil(stream.getAudioSink().seekKey(bufferMs));
			} else {
				stream.getVideoSink().discardUntil(stream.getVideoSink().seekKey(bufferMs));
			}
		}
	}

	/**
	 * Shifts the sinks so the earliest buffered frame lands on the current mixer time, keeping the
	 * audio/video offset. Example: mixer 10000, audio first 1400, video first 1420 gives delta
	 * 8600, so audio starts at 10000 and video at 10020. A first time of -1 (empty sink or
	 * NullVideoStream) leaves that sink out.
	 */
	private void alignStartTimes() {
		long af;
		long vf;

		af = stream.hasAudioSink() ? stream.getAudioSink().getFirstTime() : -1;
		vf = stream.isVideoActive() ? stream.getVideoSink().getFirstTime() : -1;

		if (af > 0 && vf > 0) {
			long min = Math.min(af, vf);
			long delta = mixer.getTime() - min;

			stream.getAudioSink().shift(delta);
			stream.getVideoSink().shift(delta);

		} else if (af > 0){
			long delta = mixer.getTime() - stream.getAudioSink().getFirstTime();
			stream.getAudioSink().shift(delta);
		} else {
			long delta = mixer.getTime() - stream.getVideoSink().getFirstTime();
			stream.getVideoSink().shift(delta);
		}
	}

	public void resetToBuffering() {
		setState(StreamState.BUFFERING);
	}

	/**
	 * Stays BUFFERED only when a positive event rate has been measured and is below
	 * stableFpsThreshold; with no reading yet, or a reading at or above the threshold, the state
	 * resets.
	 */
	public void restartIfStale() {
		if (lastEventRate > 0 && lastEventRate < stableFpsThreshold) {
			return;
		}
		setState(StreamState.BUFFERING);
	}

	protected StreamState getState() {
		return state;
	}

	protected void setState(StreamState state) {
		// Logs only on a change into BUFFERING, not on a repeated set.
		if (LOG.isDebugEnabled() && state.equals(StreamState.BUFFERING) && !state.equals(this.state)) LOG.debug("BUFFERING A:"+stream.getAudioSink().getBufferedDuration()+" V:"+stream.getVideoSink().getBufferedDuration()+" R:"+audioRate.getRate(System.currentTimeMillis()));
		this.state = state;
	}

	private boolean hasVideo() {
		// A NullVideoStream sink counts as no video for the rate, minimum-data and trim checks.
		return !(stream.getVideoSink() instanceof NullVideoStream);
	}
}
