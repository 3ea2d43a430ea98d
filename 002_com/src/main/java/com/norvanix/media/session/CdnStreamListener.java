/*
 * Listens to media session events and, once a session is established, tells the CdnService
 * singleton that the session's stream is available, but only if that stream exists and is marked
 * published. Every other callback in the listener is left empty, so establishment is the only
 * event that has any effect here.
 */
package com.norvanix.media.session;

import com.norvanix.media.VideoFormat;
import com.norvanix.media.listeners.SessionListener;
import com.norvanix.sdk.softphone.exception.SoftphoneCallException;
import com.norvanix.server.CdnService;
import com.norvanix.server.commons.rmi.data.impl.Stream;

public class CdnStreamListener implements SessionListener {

    @Override
    public void onSessionCreationProblem(String s) throws SoftphoneCallException {

    }

    @Override
    public void onNoRtpActivity(String s) throws SoftphoneCallException {

    }

    @Override
    public void onProxyClosed() {

    }

    @Override
    public void onIceFailed(String ufrag) {

    }

    @Override
    public void onDtlsAlert(short s, short des, String hex, Throwable e) {

    }

    @Override
    public void onWrongFingerprint(String localSdp, String remoteSdp) {

    }

    @Override
    public void onVideoFormat(MediaSession media, VideoFormat vf) {

    }

    @Override
    public void onSessionEstablished(MediaSession media) {
        notifyIfPublished(media);
    }

    @Override
    public void onFFWriterError(Exception e, boolean isHlsOutput) {

    }

    @Override
    public void onSessionShutdown(MediaSession media) {

    }

    /**
     * A session with no stream counts as unpublished and is never announced. This check runs only
     * from onSessionEstablished, so a stream published later in the session is not reported by
     * this listener.
     */
    private void notifyIfPublished(MediaSession media) {
        Stream stream = media.getStream();
        if (stream != null && stream.isPublished()) {
            CdnService.getInstance().notifyStreamAvailable(media);
        }
    }

}
