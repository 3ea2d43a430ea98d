package com.norvanix.media.congestion;

import com.norvanix.congestion.estimator.OveruseListener;
import com.norvanix.participant.Endpoint;

import java.util.List;

/**
 * A sending RTP session as the bitrate control sees it: its name, the stream it sends and the
 * listeners to tell when the stream overuses its bitrate.
 */
public interface StreamSession {

    String getName();

    Endpoint getStream();

    List<OveruseListener> getOveruseListeners();

    /** False once the session has stopped, so bitrate control can drop it. */
    boolean isActive();
}
