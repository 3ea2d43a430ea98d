/*
 * Reacts to events from a remote agent on behalf of one client's subscribe stream. When the agent
 * is ready, the listener first checks that the client is still registered. It then aligns the
 * stream name with the one the agent reports, finds the session published under that name, and
 * starts ordinary playback through MediaHandlerUtils. The agent is told to play only when that
 * succeeds. Failure events mark the stream FAILED with an info text, complete the optional
 * promise, notify the client's callback handler and log the status. The client, stream, promise
 * and HLS flag are fixed at construction and shared by every event.
 */
package com.norvanix.server.client.handler.wcs4.media;

import com.norvanix.media.VideoFormat;
import com.norvanix.media.listeners.SessionListener;
import com.norvanix.media.session.MediaSession;
import com.norvanix.media.session.SessionManager;
import com.norvanix.server.client.MediaWCSClient;
import com.norvanix.server.client.WCSClients;
import com.norvanix.server.commons.rmi.data.impl.Stream;
import com.norvanix.server.commons.rmi.data.impl.StreamStatus;
import com.norvanix.server.remote.Agent;
import com.norvanix.server.remote.AgentListener;
import com.norvanix.server.rtmfp.client.IStreamPromise;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements listener for agent events, 
 * when agent is ready to play it establishes a new media session
 *
 */
public class AgentSubscribeListener implements AgentListener {

	private static final Logger log = LoggerFactory.getLogger("RtspAgentSubscribeListener");
	private final MediaWCSClient mediaClient;
	private final Stream stream;
	/**
	 * Optional promise for the play request; every handler checks it for null before completing
	 * it.
	 */
	private final IStreamPromise callback;
	/**
	 * Passed through unchanged to playOrdinaryStream.
	 */
	private final boolean hls;

	public AgentSubscribeListener(MediaWCSClient mediaClient, Stream stream, IStreamPromise callback, boolean hls) {
		this.mediaClient = mediaClient;
		this.stream = stream;
		this.callback = callback;
		this.hls = hls;
	}

	@Override
	public void onReadyToPlay(Agent agent, String streamName) {
		final String clientId = mediaClient.getClient().getClientId();
		// If the client has left the registry, nothing is played and the stream is left untouched.
		if (WCSClients.getInstance().findByClientId(clientId) == null) {
			log.warn("Client with id " + clientId + " disconnected");
			return;
		}
		// Done before the session lookup so the stream carries the name the agent published under.
		// For example, a stream named "a" becomes "b" when the agent reports "b".
		updateStreamNameIfChanged(streamName);
		MediaSession session = SessionManager.getInstance().findPublishedByStreamName(streamName);
		SessionListener listener = new SessionListener() {

			@Override
			public void onSessionCreationProblem(String reason) {

			}

			@Override
			public void onNoRtpActivity(String reason) {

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
				agent.play();
			}

			@Override
			public void onFFWriterError(Exception exception, boolean fatal) {
				
			}

			@Override
			public void onSessionShutdown(MediaSession mediaSession) {
				
			}
		};
		// The agent is told to play only when playOrdinaryStream returns true; on false it gets no
		// play call.
		if (MediaHandlerUtils
				.playOrdinaryStream(mediaClient, stream, callback, hls, session, null)) {
			agent.play();
		}
	}

	/**
	 * Writes the name only when it differs. The name passed in must not be null, because equals is
	 * called on it.
	 */
	private void updateStreamNameIfChanged(String streamName) {
		if (!streamName.equals(stream.getName())) {
			stream.setName(streamName);
		}
	}

	@Override
	public void onNotFound(String message) {
		// The promise, when present, is told the stream was not found. The stream itself is still
		// marked FAILED and reported to the client either way.
		if (callback != null) {
			callback.notFound();
		}
		stream.setInfo("Rtsp stream not found");
		stream.setStatus(StreamStatus.FAILED);
		mediaClient.getCallbackHandler().notifyStreamStatusEvent(stream);
		MediaHandlerUtils.logStreamStatus(stream);
	}

	@Override
	public void onConnectionFailed() {
		if (callback != null) {
			callback.failed();
		}
		stream.setInfo("Failed to connect to rtsp stream");
		stream.setStatus(StreamStatus.FAILED);
		mediaClient.getCallbackHandler().notifyStreamStatusEvent(stream);
		MediaHandlerUtils.logStreamStatus(stream);
	}

	@Override
	public void onPlayFailed(String message) {
		if (callback != null) {
			callback.failed();
		}
		stream.setInfo(message);
		stream.setStatus(StreamStatus.FAILED);
		mediaClient.getCallbackHandler().notifyStreamStatusEvent(stream);
		MediaHandlerUtils.logStreamStatus(stream);
	}

	@Override
	public void onShutdown() {
		// With a promise, only the promise is failed and the stream is not reported. Without one,
		// the client's subscribe stream registered under this stream's media session id is marked
		// FAILED. Its session is terminated before the status event is sent.
		if (callback != null) {
			callback.failed();
		} else {
			Stream subscribeStream = mediaClient.getSubscribeStreamById(
					stream.getMediaSessionId());
			// Nothing happens if the client holds no subscribe stream for that id.
			if (subscribeStream != null) {
				subscribeStream.setInfo("RtspAgent shutdown");
				subscribeStream.setStatus(StreamStatus.FAILED);
				
				mediaClient.terminateSubscribeSession(subscribeStream);
				
				mediaClient.getCallbackHandler().notifyStreamStatusEvent(subscribeStream);
				MediaHandlerUtils.logStreamStatus(stream);
			}
		}
	}
}
