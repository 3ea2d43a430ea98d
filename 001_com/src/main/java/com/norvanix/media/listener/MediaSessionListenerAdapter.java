/*
 * Empty bodies for most MediaSessionListener callbacks, so a subclass overrides only the events it
 * cares about.
 */
package com.norvanix.media.listener;

import com.norvanix.media.session.MediaSession;
import com.norvanix.media.VideoFormat;
import com.norvanix.sdk.softphone.exception.SoftphoneCallException;

/**
 * Abstract because onSessionShutdown has no body here, so every concrete subclass must still
 * implement it; the two default callbacks keep their empty interface bodies.
 */
public abstract class MediaSessionListenerAdapter implements MediaSessionListener {
    /**
     * The throws clause is kept, so overriding subclasses may still throw SoftphoneCallException
     * from this callback and from onNoRtpActivity.
     */
    @Override
    public void onSessionCreationProblem(String info) throws SoftphoneCallException {

    }

    @Override
    public void onNoRtpActivity(String desc) throws SoftphoneCallException {

    }

    @Override
    public void onProxyClosed() {

    }

    @Override
    public void onIceFailed(String info) {

    }

    @Override
    public void onDtlsAlert(short alertLevel, short alertDescription, String info, Throwable cause) {

    }

    @Override
    public void onWrongFingerprint(String expected, String received) {

    }

    @Override
    public void onVideoFormat(MediaSession mediaSession, VideoFormat videoSession) {

    }

    /**
     * Declared without the throws clause, so subclasses overriding this method cannot throw
     * SessionFailureException.
     */
    @Override
    public void onSessionEstablished(MediaSession mediaSession) {

    }

    @Override
    public void onFFWriterError(Exception e, boolean onHLSWriterError) {

    }
}
