package com.norvanix.media.rtp;

import com.norvanix.media.codec.Codec;
import com.norvanix.sdk.client.MediaClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps RTP timestamps strictly increasing
 */
public class TimestampShockAbsorber {
    private static final String LOG_NAME = "_com.norvanix.media.rtp.RtpTimestampShockAbsorber";
    private static final Logger LOG = LoggerFactory.getLogger(LOG_NAME);

    /**
     * logger specific to media session
     */
    private Logger log;

    /**
     * codec whose sample rate defines the correction step
     */
    private Codec codec;

    private long lastTimestamp = 0;

    private long offset;

    public TimestampShockAbsorber(MediaClient client, Codec codec) {
        log = client.getWCSClient().getLogger(LOG_NAME);
        this.codec = codec;
    }

    /**
     * Returns the input unchanged on the first call, and whenever the last stored timestamp is
     * zero or negative. Otherwise the result is always greater than the previous result.
     */
    public long absorbTimestamp(long xTimestamp) {
        if (lastTimestamp > 0) {
            // Once a jump has been absorbed, the accumulated offset is added to every later
            // timestamp so the stream stays continuous.
            if (offset > 0) {
                xTimestamp += offset;
            }
            // if current timestamp is behind or exactly the same as the last timestamp we fix it
            if (!isBehind(xTimestamp)) {
                // Moves the timestamp one 20 ms frame past the last one. Example: at 8000 Hz,
                // lastTimestamp 1000 and input 990 give diff 10 + 160 = 170, so the result is
                // 1160.
                long diff = lastTimestamp  - xTimestamp + (codec.getSampleRate() / 1000) * 20;
                offset += diff;
                xTimestamp += diff;
                log.info("Absorbing " + diff);
            }
        }
        // Stores the adjusted value, so the next call compares against what was actually returned.
        lastTimestamp = xTimestamp;
        return xTimestamp;
    }

    private boolean isBehind(long xTimestamp) {
        return lastTimestamp < xTimestamp;
    }
}
