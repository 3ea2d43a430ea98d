/*
 * Follows a subscriber's playback stream: session events set info and status on the shared Stream,
 * which is stored and then notified through the client. When the session is established, it is
 * added to the media client, and a failure is reported and then raised as SessionFailureException.
 * As a bandwidth estimator listener, it also reports NOT_ENOUGH_BANDWIDTH. Proxy stream events are
 * passed on under this stream's media session id.
 */
package com.norvanix.media.listeners;

import com.norvanix.media.VideoFormat;
import com.norvanix.media.error.MediaException;
import com.norvanix.media.session.MediaSession;
import com.norvanix.network.bandwidth.estimator.EstimatorListener;
import com.norvanix.sdk.client.MediaClient;
import com.norvanix.sdk.softphone.exception.SoftphoneCallException;
import com.norvanix.server.client.MediaWCSClient;
import com.norvanix.server.commons.rmi.data.impl.Stream;
import com.norvanix.server.commons.rmi.data.impl.StreamEvent;
import com.norvanix.server.commons.rmi.data.impl.StreamStatus;

import org.slf4j.Logger;

public class SubscribeStreamListener implements SessionListener, EstimatorListener {

	private static final String LOGGER_NAME = "SubscribeSEListener";
	
	private Logger log;
	private Stream stream;
	private MediaWCSClient wcsClient;
	/**
	 * The client the established session is added to; its current session id also becomes the
	 * exception detail.
	 */
	private MediaClient mediaClient;
	
	public SubscribeStreamListener(MediaWCSClient wcsClient, Stream stream, MediaClient mediaClient) {
		this.wcsClient = wcsClient;
		this.stream = stream;
		this.mediaClient = mediaClient;
		this.log = wcsClient.getWCSClient().getLogger(LOGGER_NAME);
	}

	@Override
	public void onSessionCreationProblem(String originalMessage) throws SoftphoneCallException {
		log.debug("onRTPSessionCreationProblem");
		stream.setInfo("Failed by error");
		stream.setStatus(StreamStatus.FAILED);
		wcsClient.updateStreamStatus(stream);
		wcsClient.getCallbackHandler().notifyStreamStatusEvent(stream);
	}

	@Override
	public void onNoRtpActivity(String payloadName) throws SoftphoneCallException {
		// Unlike the publish side, there is no RTSP fallback, Flash check or lock, so each report
		// fails and re-notifies the stream.
		log.info("onNoRtpActivity " + stream.getMediaProvider() + " " + wcsClient.getClientConfig().isRtmpAgent() + ", no " + payloadName);
		stream.setInfo("Failed by RTP activity");
		stream.setDescription(payloadName);
		stream.setStatus(StreamStatus.FAILED);
		wcsClient.updateStreamStatus(stream);
		wcsClient.getCallbackHandler().notifyStreamStatusEvent(stream);
	}

	@Override
	public void onProxyStreamEvent(StreamEvent event) {
		// Sets the media session id on a clone, leaving the received event unchanged for any other
		// listener.
		StreamEvent clonedEvent = event.clone();
		clonedEvent.setMediaSessionId(stream.getMediaSessionId());
		wcsClient.getCallbackHandler().notifyStreamEvent(clonedEvent);
	}

	@Override
	public void onProxyClosed() {
		// The publisher closing the proxy ends this subscription as FAILED with a stop message.
		log.debug("onProxyClosed");
		stream.setInfo("Stopped by publisher stop");
		stream.setStatus(StreamStatus.FAILED);
		wcsClient.updateStreamStatus(stream);
		wcsClient.getCallbackHandler().notifyStreamStatusEvent(stream);		
	}
	
	@Override
	public void onIceFailed(String error) {
		log.debug("onIceFailed");
		stream.setInfo(error);
		stream.setStatus(StreamStatus.FAILED);
		wcsClient.updateStreamStatus(stream);
		wcsClient.getCallbackHandler().notifyStreamStatusEvent(stream);		
	}
	
	@Override
	public void onDtlsAlert(short alertLevel, short alertDescription, String alertDesc, Throwable cause) {
		log.debug("onDtlsAlert");
		stream.setInfo("Failed by DTLS error");
		stream.setStatus(StreamStatus.FAILED);
		wcsClient.updateStreamStatus(stream);
		wcsClient.getCallbackHandler().notifyStreamStatusEvent(stream);		
	}
	
	@Override
	public void onWrongFingerprint(String expected, String actual) {
		log.debug("onWrongFingerprint");
		stream.setInfo("Failed by DTLS fingerprint error");
		stream.setStatus(StreamStatus.FAILED);
		wcsClient.updateStreamStatus(stream);
		wcsClient.getCallbackHandler().notifyStreamStatusEvent(stream);		
	}
	
	@Override
	public void onVideoFormat(MediaSession mediaSession, VideoFormat videoFormat) {
		// Streamer dimensions are used here, where the publish side uses player dimensions.
		stream.setWidth(videoFormat.getStreamerWidth());
		stream.setHeight(videoFormat.getStreamerHeight());
	}

	@Override
	public void onSessionEstablished(MediaSession mediaSession) throws SessionFailureException {
		log.debug("onSessionEstablished");
		
		try {
			// A false return fails the stream without an exception; a MediaException also fails
			// it, with a transcoding message.
			if (mediaClient.addMediaSession(mediaSession)) {
				stream.setStatus(StreamStatus.PLAYING);
			} else {
				stream.setInfo("Failed to add stream to proxy");
				stream.setStatus(StreamStatus.FAILED);
			}
		} catch (MediaException e) {
			log.info("Transcoding required but disabled in settings", e.getMessage());
			stream.setInfo("Transcoding required, but disabled");
			stream.setStatus(StreamStatus.FAILED);
		}
		
		// The status is stored and notified in all three outcomes before any exception, so clients
		// hear of a failure even when the caller gets the exception.
		wcsClient.updateStreamStatus(stream);
		wcsClient.getCallbackHandler().notifyStreamStatusEvent(stream);

		// The detail is the media client's current session id, which need not be the id of the
		// session passed in; the message stays null.
		if (stream.getStatus().equals(StreamStatus.FAILED))
			throw new SessionFailureException(mediaClient.getMediaSession().getId());
	}

	@Override
	public void onFFWriterError(Exception e, boolean hls) {
		// Only HLS writer errors fail a subscribe stream; other writer errors are ignored.
		if (hls) {
			stream.setInfo("Failed by HLS writer error");
			stream.setStatus(StreamStatus.FAILED);
			wcsClient.updateStreamStatus(stream);
			wcsClient.getCallbackHandler().notifyStreamStatusEvent(stream);
		}
	}

	@Override
	public void onNotEnoughBandwidth(long notRegisteredSize, long wrtpRegisteredSize) {
		// Info becomes the two sizes, for example "1200/800"; updateStreamStatus is not called, so
		// this status is only notified, not stored.
		stream.setInfo(notRegisteredSize + "/" + wrtpRegisteredSize);
		stream.setStatus(StreamStatus.NOT_ENOUGH_BANDWIDTH);
		wcsClient.getCallbackHandler().notifyStreamStatusEvent(stream);
	}

	@Override
	public void onSessionShutdown(MediaSession mediaSession) {
		
	}
	
}
