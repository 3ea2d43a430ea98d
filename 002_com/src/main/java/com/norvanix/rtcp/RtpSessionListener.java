/*
 * Callbacks for RTP session events: errors, RTP and RTCP sent or received, statistics and other
 * session events. Each one receives the session as a CongestionListener.
 */
package com.norvanix.rtcp;

import com.norvanix.participant.Endpoint;

/**
 * <p>
 * Provides methods for handling particular RTP session events.
 * </p>
 */
public interface RtpSessionListener {

    /**
     * Interface fields are implicitly static, so this one Throwable is shared by every user.
     */
    Throwable terminationCause = new Throwable("RtpSession.terminate() called");

    void onError(CongestionListener session, Throwable t);

    void onRtpReceived(CongestionListener session, Endpoint source);

    void onRtpSent(CongestionListener session, Endpoint source);

    void onRtcpSent(CongestionListener session, Endpoint source);

    void onRtcpReceived(CongestionListener session, Endpoint ssrc);

    void onStats(CongestionListener session, long receivedCount, long cumulativeLoss);

    void onSessionEvent(CongestionListener session, Endpoint ssrc);

}
