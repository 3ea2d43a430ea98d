/*
 * Keeps RTP timestamps moving forward: a timestamp that is not past the last returned one is
 * pushed to 20 ms after it, and that push is added to every later timestamp too. The first call,
 * and any call after a 0 result, passes the timestamp through.
 */
package com.norvanix.media.rtp;

import com.norvanix.media.codec.Codec;
import com.norvanix.sdk.client.MediaClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RtpTimestampShockAbsorber {
    private static final String LOG_NAME = "_com.norvanix.media.rtp.RtpTimestampShockAbsorber";
    private static final Logger LOG = LoggerFactory.getLogger(LOG_NAME);

    private Logger logger;
    private long lastTimestamp = 0;
    private long accumulatedOffset;
    private Codec codec;

    public RtpTimestampShockAbsorber(MediaClient mediaClient, Codec codec) {
        this.logger = mediaClient.getWCSClient().getLogger(LOG_NAME);
        this.codec = codec;
    }

    public long adjustTimestamp(long timestamp) {
        if (lastTimestamp > 0) {
            if (accumulatedOffset > 0) {
                timestamp = timestamp + accumulatedOffset;
            }
            if (!isBehind(timestamp)) {
                //Добавляем время последнего пакета + 20 мс
                long additionalOffset = lastTimestamp - timestamp + codec.getSampleRate()/1000 * 20;
                accumulatedOffset += additionalOffset;
                timestamp = timestamp + additionalOffset;
                logger.info("Absorbing " + additionalOffset);
            }
        }
        lastTimestamp = timestamp;
        return timestamp;
    }

    private boolean isBehind(long timestamp) {
        return lastTimestamp < timestamp;
    }
}
