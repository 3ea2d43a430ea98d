package com.norvanix.media.session;

import com.norvanix.media.session.estimator.CongestionListener;
import com.norvanix.participant.Endpoint;

import java.util.List;

/**
 * An RTP session as the congestion control sees it: its id, the stream it sends and the
 * listeners to tell when the stream overuses its bitrate.
 */
public interface RtpSession {

    /**
     * Used as the session's key by the congestion control, which reads it alongside the stream and
     * listeners.
     */
    String getId();

    Endpoint getStream();

    /**
     * Every listener in this list is told on overuse; the interface sets no rule on order.
     */
    List<CongestionListener> getCongestionListeners();

    /** False once the session has stopped, so bitrate control can drop it. */
    boolean isActive();
}
