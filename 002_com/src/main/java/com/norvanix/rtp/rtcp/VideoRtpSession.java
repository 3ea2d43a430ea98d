package com.norvanix.rtp.rtcp;

import com.norvanix.participant.Endpoint;
import com.norvanix.rtcp.RtpSessionExtension;
import com.norvanix.sdk.client.WCSClient;

/**
 * The RTP session of a video track over ICE.
 */
public class VideoRtpSession extends RtpSessionExtension {

    private static final double BANDWIDTH_KBPS = 1000;

    private final boolean remb;

    /**
     * @param enableStats log every RTCP packet received
     * @param remb ask the remote sender by REMB for the bandwidth the loss allows
     */
    public VideoRtpSession(String name, Endpoint send, Endpoint receive, WCSClient client, boolean enableStats, boolean remb) {
        super(name, send, receive, client.getLogger(VideoRtpSession.class.getSimpleName()), VIDEO_CLOCK_RATE, BANDWIDTH_KBPS,
                false, enableStats);
        // The flag only takes effect when configure is called; the constructor sets no limit.
        this.remb = remb;
    }

    /**
     * Sets the session up before it is initialized: with REMB on, the bandwidth asked for is only
     * bounded by what the loss allows.
     */
    public void configure() {
        if (remb) {
            // With Long.MAX_VALUE as the upper bound, the loss estimate is the only limit. Without
            // REMB, configure does nothing.
            limitByLoss(0, Long.MAX_VALUE);
        }
    }
}
