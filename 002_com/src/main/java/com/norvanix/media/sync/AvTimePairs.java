/*
 * Maps audio and video RTP timestamps to millisecond times by measuring each one from a stored
 * base pair for its media type. The base pairs must be set before the create calls, which read
 * them without null checks. Each call returns a new pair and leaves the base unchanged. Rates
 * default to 8000 and 90000 unless given to the constructor or setters.
 */
package com.norvanix.media.sync;

import com.norvanix.media.utils.ClockUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AvTimePairs {
    private static final Logger LOG = LoggerFactory.getLogger("AVTimePair");

    private TimePair audioPair;
    private TimePair videoPair;

    private int audioRate = 8000;
    private int videoRate = 90000;

    public AvTimePairs(int audioRate, int videoRate) {
        this.audioRate = audioRate;
        this.videoRate = videoRate;
    }

    public AvTimePairs() {
    }


    /**
     * Time is the base time plus the tick distance at the audio rate: base (ts 1000, time 5000)
     * and audioTs 9000 at 8000 Hz give 8000 ticks, one second, so the time is 6000.
     */
    public TimePair createAudioTimePair(long audioTs) {
        long delta = ClockUtils.toMillis(audioTs - audioPair.getTs(), audioRate);
        TimePair next = new TimePair(audioTs, audioPair.getTime() + delta , audioRate);
        if (LOG.isDebugEnabled()) {
            LOG.debug("getAudioTimePair, base ts " + audioPair.getTs() + ", result " + next);
        }
        return next;
    }

    public TimePair createVideoTimePair(long videoTs) {
        long delta = ClockUtils.toMillis(videoTs - videoPair.getTs(), videoRate);
        TimePair next = new TimePair(videoTs, videoPair.getTime() + delta , videoRate);
        if (LOG.isDebugEnabled()) {
            LOG.debug("getVideoTimePair, base ts " + videoPair.getTs() + ", result " + next);
        }
        return next;
    }

    public TimePair getAudioPair() {
        return audioPair;
    }

    public void setAudioPair(TimePair audioPair) {
        this.audioPair = audioPair;
    }

    public TimePair getVideoPair() {
        return videoPair;
    }

    public void setVideoPair(TimePair videoPair) {
        this.videoPair = videoPair;
    }

    public void setAudioRate(int audioRate) {
        this.audioRate = audioRate;
    }

    public void setVideoRate(int videoRate) {
        this.videoRate = videoRate;
    }

    public void advanceVideo(long videoTs) {
        createVideoTimePair(videoTs);
    }
}
