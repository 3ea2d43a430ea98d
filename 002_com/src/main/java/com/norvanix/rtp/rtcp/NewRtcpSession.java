package com.norvanix.rtp.rtcp;

import com.norvanix.participant.Endpoint;
import com.norvanix.rtcp.RtpSessionExtension;
import com.norvanix.sdk.client.WCSClient;

/**
 * The RTP session of a WebRTC media stream with the new RTCP: besides reports and feedback, a
 * video session asks the remote sender by REMB for the bandwidth the loss allows, within the
 * player's bitrate range.
 */
public class NewRtcpSession extends RtpSessionExtension {

    private static final double AUDIO_BANDWIDTH_KBPS = 64;
    private static final double VIDEO_BANDWIDTH_KBPS = 1000;

    public NewRtcpSession(String id, Endpoint localEndpoint, Endpoint remoteEndpoint, WCSClient client,
                          boolean serverSide, boolean video) {
        // Audio gets 0 where video gets VIDEO_CLOCK_RATE, and 64 kbps instead of 1000. Stats
        // logging is always off.
        super(id, localEndpoint, remoteEndpoint, client.getLogger(NewRtcpSession.class.getSimpleName()),
                video ? VIDEO_CLOCK_RATE : 0, video ? VIDEO_BANDWIDTH_KBPS : AUDIO_BANDWIDTH_KBPS, serverSide, false);
    }

    /**
     * @param minBitrate lowest bitrate asked for, bits per second
     * @param maxBitrate highest bitrate asked for, bits per second
     */
    public void setBitrateRange(long minBitrate, long maxBitrate) {
        // Both bounds go to limitByLoss as given, in bits per second; nothing here checks that min
        // does not exceed max.
        limitByLoss(minBitrate, maxBitrate);
    }
}
