/*
 * Declares the callbacks a media session raises to its owner: setup problems, loss of RTP traffic,
 * ICE and DTLS failures, video format changes, establishment, writer errors and shutdown. Two
 * callbacks, proxy stream events and idle bitrate, have empty default bodies, so implementers may
 * ignore them. Setup problems and missing RTP activity may throw SoftphoneCallException.
 */
package com.norvanix.media.listener;

import com.norvanix.media.listeners.SessionFailureException;
import com.norvanix.media.session.MediaSession;
import com.norvanix.media.VideoFormat;
import com.norvanix.sdk.softphone.exception.SoftphoneCallException;
import com.norvanix.server.commons.rmi.data.impl.StreamEvent;

/**
 * Interface for defining listener for media session events
 */
public interface MediaSessionListener {

    void onSessionCreationProblem(String info) throws SoftphoneCallException;


    void onNoRtpActivity(String desc) throws SoftphoneCallException;

    /**
     * Stream event notification.
     */
    default void onProxyStreamEvent(StreamEvent event) {

    }

    void onProxyClosed();

    void onIceFailed(String info);

    void onDtlsAlert(short alertLevel, short alertDescription, String info, Throwable cause);

    void onWrongFingerprint(String expected, String received);

    void onVideoFormat(MediaSession mediaSession, VideoFormat videoSession);

    /**
     * Implementations may throw SessionFailureException to abort a session that cannot proceed.
     */
    void onSessionEstablished(MediaSession mediaSession) throws SessionFailureException;

    /**
     * onHLSWriterError tells the implementation whether the failing writer was the HLS one;
     * SubscribeListener reacts only when it is true.
     */
    void onFFWriterError(Exception e, boolean onHLSWriterError);

    void onSessionShutdown(MediaSession mediaSession);

    default void onIdleRateThresholdReached(MediaSession mediaSession) {

    }
}
