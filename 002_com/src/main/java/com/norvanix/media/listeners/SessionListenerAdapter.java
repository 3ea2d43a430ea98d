/*
 * No-op base for listeners that need only some callbacks, with an empty body for each method it
 * overrides. It leaves onSessionShutdown abstract, so every concrete subclass must write it. It
 * declares onSessionEstablished without SessionFailureException, so subclass overrides cannot
 * throw that checked exception.
 */
package com.norvanix.media.listeners;

import com.norvanix.media.VideoFormat;
import com.norvanix.media.session.MediaSession;
import com.norvanix.sdk.softphone.exception.SoftphoneCallException;

public abstract class SessionListenerAdapter implements SessionListener {

	@Override
	public void onSessionCreationProblem(String error)
			throws SoftphoneCallException {
	}

	@Override
	public void onNoRtpActivity(String payloadName)
			throws SoftphoneCallException {
	}

	@Override
	public void onProxyClosed() {
	}

	@Override
	public void onIceFailed(String errMessage) {
	}

	@Override
	public void onDtlsAlert(short alertLevel, short alertDescription,
			String alertMessage, Throwable ex) {
	}

	@Override
	public void onWrongFingerprint(String expected, String actual) {
	}

	@Override
	public void onVideoFormat(MediaSession mediaSession, VideoFormat videoFormat) {
	}

	@Override
	public void onSessionEstablished(MediaSession mediaSession) {
	}

	@Override
	public void onFFWriterError(Exception e, boolean hls) {
	}

}
