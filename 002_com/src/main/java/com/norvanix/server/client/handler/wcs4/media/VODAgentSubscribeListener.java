/*
 * Drives playback of a subscribe stream from the state changes of a VOD agent. On RUNNING or
 * READY, if the client is still registered, it fetches the agent's media session and starts
 * ordinary playback through MediaHandlerUtils with a session listener. When that listener is told
 * the session is established, it detaches this object from the agent and tells the agent to play.
 * If playback cannot start, or the agent reports FAILED, this listener removes itself from the
 * agent. FAILED also marks the stream failed with the agent's state message, fails the optional
 * promise and notifies the client. Other states are ignored.
 */
package com.norvanix.server.client.handler.wcs4.media;

import com.norvanix.media.VideoFormat;
import com.norvanix.media.listeners.SessionListener;
import com.norvanix.media.vod.agent.AbstractVodAgent;
import com.norvanix.media.vod.agent.AgentState;
import com.norvanix.media.vod.agent.StateListener;
import com.norvanix.media.session.MediaSession;
import com.norvanix.media.session.SessionManager;
import com.norvanix.sdk.softphone.exception.SoftphoneCallException;
import com.norvanix.server.client.MediaWCSClient;
import com.norvanix.server.client.WCSClients;
import com.norvanix.server.commons.rmi.data.impl.Stream;
import com.norvanix.server.commons.rmi.data.impl.StreamStatus;
import com.norvanix.server.rtmfp.client.IStreamPromise;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements listener for vod agent events, 
 * when agent is ready to play it establishes a new media session
 */
@Deprecated
public class VODAgentSubscribeListener implements StateListener {

	private static final Logger log = LoggerFactory.getLogger("VODAgentSubscribeListener");
	private final MediaWCSClient mediaClient;
	private final Stream stream;
	/**
	 * Used only in the state-change log line.
	 */
	private final String url;
	private final IStreamPromise callback;
	private final boolean hls;

	public VODAgentSubscribeListener(MediaWCSClient mediaClient, Stream stream, IStreamPromise callback,
									 boolean hls, String url) {
		this.mediaClient = mediaClient;
		this.stream = stream;
		this.callback = callback;
		this.hls = hls;
		this.url = url;
	}

	@Override
	public void onStateChanged(AbstractVodAgent agent, AgentState state) {
		log.info("Agent stream " + url + " state changed " + state + " listener " + this);
		switch (state) {
		// Both states start playback the same way.
		case RUNNING:
		case READY:
			// A disconnected client stops processing here, and the listener stays attached to the
			// agent.
			final String clientId = mediaClient.getClient().getClientId();
			if (WCSClients.getInstance().findByClientId(clientId) == null) {
				log.warn("Client with id " + clientId + " disconnected");
				return;
			}
			SessionListener listener = new SessionListener() {

				@Override
				public void onSessionCreationProblem(String reason)
						throws SoftphoneCallException {

				}

				@Override
				public void onNoRtpActivity(String reason) throws SoftphoneCallException {

				}

				@Override
				public void onProxyClosed() {
					
				}

				@Override
				public void onIceFailed(String reason) {
					
				}

				@Override
				public void onDtlsAlert(short level, short description, String message,
						Throwable cause) {
					
				}

				@Override
				public void onWrongFingerprint(String expected, String received) {
					
				}

				@Override
				public void onVideoFormat(MediaSession mediaSession, VideoFormat format) {
					
				}

				@Override
				public void onSessionEstablished(MediaSession mediaSession) {
					// Detaching before play means later state changes of this agent no longer
					// reach this listener.
					agent.removeListener(VODAgentSubscribeListener.this);
					agent.play();
				}

				@Override
				public void onFFWriterError(Exception exception, boolean fatal) {
					
				}

				@Override
				public void onSessionShutdown(MediaSession mediaSession) {
					
				}
			};
			
			// The session is found by the agent's own media session id, not by stream name.
			MediaSession session = SessionManager.getInstance().getSession(agent.getMediaSessionId());
			boolean status = MediaHandlerUtils.playOrdinaryStream(mediaClient, stream, callback, hls, session, listener);
			
			// When playback does not start, the listener detaches so that later agent states are
			// not handled.
			if (!status)
				agent.removeListener(this);
			
			break;
		case FAILED:
			if (callback != null) {
				callback.failed();
			}
			// The agent's state message becomes the info text the client sees.
			stream.setInfo(agent.getStateMessage());
			stream.setStatus(StreamStatus.FAILED);
			mediaClient.getCallbackHandler().notifyStreamStatusEvent(stream);
			
			MediaHandlerUtils.logStreamStatus(stream);
			// Detached after reporting, so this listener reports a FAILED state only once.
			agent.removeListener(this);
			break;
		default:
			break;
		}
	}

}
