package com.norvanix.media.listeners;

import com.norvanix.media.VideoFormat;
import com.norvanix.media.session.MediaSession;
import com.norvanix.sdk.softphone.exception.SoftphoneCallException;
import com.norvanix.server.commons.rmi.data.impl.StreamEvent;

/**
 * Interface for receiving events when media session created, established, or stopped
 * 
 */
public interface SessionListener {


	/**
	 * Session creation failed
	 * @param errMessage text message error
	 * @throws SoftphoneCallException 
	 */
	void onSessionCreationProblem(String errMessage) throws SoftphoneCallException;

	/**
	 * No RTP activity detected
	 * @param payloadName description of the absent payload
	 * @throws SoftphoneCallException 
	 */
	void onNoRtpActivity(String payloadName) throws SoftphoneCallException;

	/**
	 * Default does nothing; only listeners that relay proxy events override it.
	 */
	default void onProxyStreamEvent(StreamEvent streamEvent) {}
	void onProxyClosed();
	void onIceFailed(String errMessage);
	
	/**
	 * DTLS alert received
	 * @param alertLevel alert level
	 * @param alertDescription alert description
	 * @param alertMessage optional alert message
	 * @param ex caught exception
	 */ 
	void onDtlsAlert(short alertLevel, short alertDescription, String alertMessage, Throwable ex);
	void onWrongFingerprint(String expected, String actual);
	void onVideoFormat(MediaSession mediaSession, VideoFormat videoFormat);
	
	/**
	 * Implementations may throw to report that the established session could not be put to use.
	 */
	void onSessionEstablished(MediaSession mediaSession) throws SessionFailureException;
	/**
	 * The hls flag tells whether the failing writer was the HLS writer.
	 */
	void onFFWriterError(Exception e, boolean hls);

	void onSessionShutdown(MediaSession mediaSession);
	
	/**
	 * Default does nothing, so listeners ignore idle bitrate unless they override it.
	 */
	default void onIdleRateThresholdReached(MediaSession mediaSession) {}
	
}
