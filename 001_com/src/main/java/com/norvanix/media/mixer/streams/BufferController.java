/*
 * Decides when one mixer input may feed the mix, moving between BUFFERING and BUFFERED as audio
 * and video packets arrive. Each arrival feeds a rate estimator with the packet timecode and
 * wall-clock time and then runs update. In BUFFERING, update waits until enough data is held, then
 * trims, aligns and re-times the streams; in BUFFERED, it trims again whenever held data exceeds
 * the window. The streams report exhaustion through onAudioBufferExhausted and
 * onVideoBufferExhausted, which can send the state back to BUFFERING. Calls arrive from MixerInput
 * under its lock, which also guards the streams this reads and changes.
 */
package com.norvanix.media.mixer.streams;

import com.norvanix.server.commons.rmi.data.impl.MixerConfig;
import com.norvanix.media.mixer.MixerClock;
import com.norvanix.media.stats.FpsMeter;
import com.norvanix.media.stats.RateEstimator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BufferController {

    private static final Logger logger = LoggerFactory.getLogger(BufferController.class);

    private final int bufferingMs;
    private final int stableFpsThreshold;
    private final int alignTolerance;
    private final double rateUpperThreshold;
    private final double rateLowerThreshold;

    private final MixerInput input;
    private final MixerClock clock;

    /**
     * Fed the packet timecode against wall-clock time, not the mixer clock.
     */
    private final RateEstimator audioRateMeter = new RateEstimator(1000);
    private final RateEstimator videoRateMeter = new RateEstimator(1000);
    private final FpsMeter frameCounter = new FpsMeter();
    /**
     * Stays -1 until the first check in BUFFERED state; read only by onVideoBufferExhausted.
     */
    private long fps = -1;
    private boolean paused = false;

    private StreamBufferState state = StreamBufferState.BUFFERING;

    protected BufferController(MixerInput input, MixerClock clock, MixerConfig config) {
        this.input = input;
        this.clock = clock;
        bufferingMs = config.getMixerInBufferingMs();
        stableFpsThreshold = config.getMixerVideoStableFpsThreshold();
        alignTolerance = bufferingMs / 4;
        rateUpperThreshold = config.getMixerIncomingTimeRateUpperThreshold();
        rateLowerThreshold = config.getMixerIncomingTimeRateLowerThreshold();
    }

    protected void onAudioReceived(long timecode) {
        audioRateMeter.addSample(timecode, System.currentTimeMillis());
        update();
    }

    /**
     * Video arrivals also feed the frame counter used to measure fps.
     */
    protected void onVideoReceived(long timecode) {
        long now = System.currentTimeMillis();
        videoRateMeter.addSample(timecode, now);
        frameCounter.record(1, now);
        update();
    }

    protected void update() {
        switch (state) {
            case BUFFERING -> checkBuffering();
            case BUFFERED -> checkBuffered();
            default -> logger.error("Unknown stream state " + state);
        }
    }

    private void checkBuffering() {
        if (state.equals(StreamBufferState.BUFFERED)) {
            return;
        }
        // Order matters: trimming happens before the rate check, so a stream rejected for its rate
        // keeps only the latest window and tries again on the next packet. Re-timing runs whether
        // or not alignment succeeded.
        if (isBufferedEnough()) {
            trimToBufferWindow();
            if (isRateOutOfBounds()) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Rate out of boundaries");
                }
                return;
            }
            if (!alignStreams()) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Failed to align stream");
                }
            }
            adjustOffsets();

            if (logger.isDebugEnabled()) {
                logger.debug(
                        "BUFFERED A:" + ((input.getAudioStream() != null) ? input.getAudioStream().buffered() : "NA") +
                                " V:" + ((input.getVideoStream() != null) ? input.getVideoStream().buffered() : "NA") +
                                " R:" + videoRateMeter.getRate(System.currentTimeMillis()));
            }
            setState(StreamBufferState.BUFFERED);
            paused = false;
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("Not buffered");
            }
        }
    }

    private void checkBuffered() {
        // An out-of-bounds rate leaves the state BUFFERED; it only skips measuring fps and
        // trimming.
        if (isRateOutOfBounds()) {
            if (logger.isDebugEnabled()) {
                logger.debug("Rate out of boundaries");
            }
            return;
        }
        this.fps = frameCounter.getRate(System.currentTimeMillis());
        if (isOverBuffered()) {
            trimToBufferWindow();
            adjustOffsets();
        }
    }

    /**
     * @return true, если накоплено больше {@link #bufferingMs}
     */
    private boolean isOverBuffered() {
        // With both streams, trimming starts only when each holds more than bufferingMs; a single
        // stream is judged alone.
        if (input.hasAudioStream() && input.hasVideoStream()) {
            return input.getAudioStream().buffered() > bufferingMs && input.getVideoStream().buffered() > bufferingMs;
        } else if (input.hasAudioStream()) {
            return input.getAudioStream().buffered() > bufferingMs;
        } else if (input.hasVideoStream()) {
            return input.getVideoStream().buffered() > bufferingMs;
        }
        return false;
    }

    private boolean isAligned() {
        if (input.hasAudioStream() && input.hasVideoStream()) {
            if (Math.abs(input.getAudioStream().buffered() - input.getVideoStream().buffered()) > alignTolerance) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Not aligned a:" + input.getAudioStream().buffered() +
                            " v:" + input.getVideoStream().buffered() +
                            " abs " + Math.abs(input.getAudioStream().buffered() - input.getVideoStream().buffered()));
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Drops the leading frames of whichever stream starts earlier, up to the other's first time,
     * provided their spans overlap: audio 1000-1500 and video 900-1480 drops video frames up to
     * 1000. Returns false when the starts are equal or the spans don't overlap.
     */
    private boolean alignStreams() {
        if (input.hasAudioStream() && input.hasVideoStream()) {
            long audioNext = input.getAudioStream().nextDataTime();
            long videoNext = input.getVideoStream().nextDataTime();
            long audioLast = input.getAudioStream().lastDataTime();
            long videoLast = input.getVideoStream().lastDataTime();
            if (audioNext > videoNext) {
                // пересечение
                if (videoLast > audioNext) {
                    input.getVideoStream().drop(audioNext);
                    return true;
                } else {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Failed to align video to audio, v:" + videoNext + "-" + videoLast + " a:" + audioNext + "-" + audioLast);
                    }
                }
            } else if (audioNext < videoNext) {
                // пересечение
                if (audioLast > videoNext) {
                    input.getAudioStream().drop(videoNext);
                    return true;
                } else {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Failed to align audio to video, v:" + videoNext + "-" + videoLast + " a:" + audioNext + "-" + audioLast);
                    }
                }
            }
        }
        return false;
    }

    private boolean isRateOutOfBounds() {
        long now = System.currentTimeMillis();
        if (input.hasVideoStream() && isVideoPresent() && isRateOutOfRange(videoRateMeter.getRate(now))) {
            return true;
        }
        if (input.hasAudioStream() && isRateOutOfRange(audioRateMeter.getRate(now))) {
            return true;
        }
        return false;
    }

    /**
     * @return true, если скорость поступления данных вне порогов и поток не на паузе
     */
    private boolean isRateOutOfRange(double rate) {
        // Written with negations so a NaN rate also counts as out of range. With thresholds 0.9
        // and 1.1, a rate of 1.1 or 0.9 is out and 1.0 is in. A paused input never counts as out
        // of range.
        return !paused && (!(rate < rateUpperThreshold) || !(rate > rateLowerThreshold));
    }

    private boolean isBufferedEnough() {
        // An existing audio stream must hold bufferingMs; video counts only when real frames are
        // present, so an empty-frame stream never holds buffering back.
        if (input.hasAudioStream()) {
            if (input.getAudioStream().buffered() < bufferingMs) {
                return false;
            }
        }
        if (input.hasVideoStream() && isVideoPresent()) {
            if (input.getVideoStream().buffered() < bufferingMs) {
                return false;
            }
        }
        return true;
    }

    private void trimToBufferWindow() {
        // Crop the streams to the last bufferingMs milliseconds.
        if (input.hasAudioStream() && input.hasVideoStream() && isVideoPresent()) {
            long timecode = Math.min(input.getAudioStream().peekRewindFromEnd(bufferingMs), input.getVideoStream().peekRewindFromEnd(bufferingMs));
            input.getAudioStream().drop(timecode);
            input.getVideoStream().drop(timecode);
        } else if (input.hasAudioStream()) {
            long timecode = input.getAudioStream().peekRewindFromEnd(bufferingMs);
            input.getAudioStream().drop(timecode);
        } else {
            long timecode = input.getVideoStream().peekRewindFromEnd(bufferingMs);
            input.getVideoStream().drop(timecode);
        }
    }

    /**
     * Adjust data to clock
     */
    private void adjustOffsets() {
        // Shifts the buffered data so its earliest frame lands on the current mixer clock time:
        // with the clock at 10000 and first audio and video at 3000 and 3040, both are shifted by
        // 7000 to 10000 and 10040. Only times above zero count as present.
        long firstA = input.hasAudioStream() ? input.getAudioStream().nextDataTime() : -1;
        long firstV = input.hasVideoStream() ? input.getVideoStream().nextDataTime() : -1;
        long aOffset;
        if (firstA > 0 && firstV > 0) {
            long firstTimecode = Math.min(firstA, firstV);
            aOffset = clock.getTime() - firstTimecode;
            input.getAudioStream().adjustOffset(aOffset);
            input.getVideoStream().adjustOffset(aOffset);
        } else if (firstA > 0) {
            aOffset = clock.getTime() - input.getAudioStream().nextDataTime();
            input.getAudioStream().adjustOffset(aOffset);
        } else {
            aOffset = clock.getTime() - input.getVideoStream().nextDataTime();
            input.getVideoStream().adjustOffset(aOffset);
        }
    }

    /**
     * Audio exhaustion returns to BUFFERING with no low-fps exception.
     */
    public void onAudioBufferExhausted() {
        setState(StreamBufferState.BUFFERING);
    }

    public void onVideoBufferExhausted() {
        // при низком fps остаемся в BUFFERED
        if (fps > 0 && fps < stableFpsThreshold) {
            return;
        }
        setState(StreamBufferState.BUFFERING);
    }

    protected StreamBufferState getState() {
        return state;
    }

    protected void setState(StreamBufferState state) {
        // Only a change into BUFFERING is logged; the state itself is overwritten in every case.
        if (logger.isDebugEnabled() && state.equals(StreamBufferState.BUFFERING) && !state.equals(this.state)) {
            logger.debug("BUFFERING A:" + ((input.getAudioStream() != null) ? input.getAudioStream().buffered() : "NA") +
                    " V:" + ((input.getVideoStream() != null) ? input.getVideoStream().buffered() : "NA") +
                    " R:" + videoRateMeter.getRate(System.currentTimeMillis()));
        }
        this.state = state;
    }

    /**
     * @return false, если вместо видео используется поток пустых кадров
     */
    private boolean isVideoPresent() {
        return !(input.getVideoStream() instanceof NullVideoStream);
    }
}
