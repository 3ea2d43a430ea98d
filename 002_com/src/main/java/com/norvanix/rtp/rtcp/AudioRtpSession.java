package com.norvanix.rtp.rtcp;

import com.norvanix.participant.Endpoint;
import com.norvanix.rtcp.RtpSessionExtension;
import com.norvanix.sdk.client.WCSClient;

/**
 * The RTP session of an audio track over ICE.
 */
public class AudioRtpSession extends RtpSessionExtension {

    /**
     * Session bandwidth in kilobits per second, the same 64 as the other audio sessions.
     */
    private static final double BANDWIDTH_KBPS = 64;

    /**
     * @param enableStats log every RTCP packet received
     */
    public AudioRtpSession(String name, Endpoint send, Endpoint receive, WCSClient client, boolean enableStats) {
        // Passes 0 where video sessions pass VIDEO_CLOCK_RATE, and false in the place
        // LegacyRtcpSession gives serverSide.
        super(name, send, receive, client.getLogger(AudioRtpSession.class.getSimpleName()), 0, BANDWIDTH_KBPS, false, enableStats);
    }
}
