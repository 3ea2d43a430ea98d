package com.norvanix.rtp.rtcp;

import com.norvanix.participant.Endpoint;
import com.norvanix.rtcp.RtpSessionExtension;
import com.norvanix.sdk.client.WCSClient;

/**
 * The RTP session of a media stream when the new RTCP is off or the session is not WebRTC:
 * reports and feedback, no REMB.
 */
public class LegacyRtcpSession extends RtpSessionExtension {

    /** Session bandwidth RTCP takes its share of, in kilobits per second: the PCMU rate (RFC 3551). */
    private static final double BANDWIDTH_KBPS = 64;

    /**
     * serverSide is passed on as given. Stats logging is always off, and 0 goes where video
     * sessions pass VIDEO_CLOCK_RATE.
     */
    public LegacyRtcpSession(String id, Endpoint localEndpoint, Endpoint remoteEndpoint, WCSClient client, boolean serverSide) {
        super(id, localEndpoint, remoteEndpoint, client.getLogger(LegacyRtcpSession.class.getSimpleName()),
                0, BANDWIDTH_KBPS, serverSide, false);
    }
}
