/*
 * Handles events from an agent that pulls an origin stream for one client's subscribe stream. On
 * readiness it checks that the client is still registered. It then finds the session published
 * under the name the agent reports and, if ordinary playback starts, tells the agent to play. A
 * disconnected client and the not-found, connection and play failures all remove the session
 * registered under the stream's media session id from SessionManager. The three failures then mark
 * the stream FAILED, complete the optional promise, notify the client and log the status. Shutdown
 * instead fails the promise or, without one, terminates the client's matching subscribe session.
 */
package com.norvanix.server.client.handler.wcs4.media;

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
 * Implements a listener for agent events,
 * when pull agent is ready to play it establishes a new media session
 *
 */
public class WCSAgentPullListener implements AgentListener {

    private static final Logger log = LoggerFactory.getLogger("WCSAgentPullListener");
    private final MediaWCSClient mediaClient;
    private final Stream stream;
    /**
     * Optional promise; every handler checks it for null before completing it.
     */
    private final IStreamPromise callback;
    /**
     * Passed through unchanged to playOrdinaryStream.
     */
    private final boolean hls;

    public WCSAgentPullListener(MediaWCSClient mediaClient, Stream stream, IStreamPromise callback, boolean hls) {
        this.mediaClient = mediaClient;
        this.stream = stream;
        this.callback = callback;
        this.hls = hls;
    }

    @Override
    public void onReadyToPlay(Agent agent, String streamName) {
        final String clientId = mediaClient.getClient().getClientId();
        if (WCSClients.getInstance().findByClientId(clientId) == null) {
            // The session prepared for this stream is dropped when its client has gone, so it does
            // not stay in SessionManager.
            SessionManager.getInstance().removeSession(stream.getMediaSessionId());
            log.warn("Client with id " + clientId + " disconnected");
            return;
        }
        // Looks up the session by the name the agent reports; the stream's own name is not changed
        // here.
        MediaSession session = SessionManager.getInstance().findPublishedByStreamName(streamName);
        if (MediaHandlerUtils.playOrdinaryStream(mediaClient, stream, callback, hls, session, null)) {
            // When no agent is supplied, the play call is skipped.
            if (agent != null) {
                agent.play();
            }
        }
    }

    @Override
    public void onNotFound(String message) {
        if (callback != null) {
            callback.notFound();
        }
        // The session is removed after the promise is told and before the client is notified. This
        // way it is already gone when the status event goes out.
        SessionManager.getInstance().removeSession(stream.getMediaSessionId());
        stream.setInfo("CDN stream not found");
        stream.setStatus(StreamStatus.FAILED);
        mediaClient.getCallbackHandler().notifyStreamStatusEvent(stream);
        MediaHandlerUtils.logStreamStatus(stream);
    }

    @Override
    public void onConnectionFailed() {
        if (callback != null) {
            callback.failed();
        }
        // Same order as not-found: promise, then session removal, then the client event.
        SessionManager.getInstance().removeSession(stream.getMediaSessionId());
        stream.setInfo("Failed to connect to origin stream");
        stream.setStatus(StreamStatus.FAILED);
        mediaClient.getCallbackHandler().notifyStreamStatusEvent(stream);
        MediaHandlerUtils.logStreamStatus(stream);
    }

    @Override
    public void onPlayFailed(String message) {
        if (callback != null) {
            callback.failed();
        }
        // The agent's message becomes the info text, so the client sees the reason for the
        // failure.
        SessionManager.getInstance().removeSession(stream.getMediaSessionId());
        stream.setInfo(message);
        stream.setStatus(StreamStatus.FAILED);
        mediaClient.getCallbackHandler().notifyStreamStatusEvent(stream);
        MediaHandlerUtils.logStreamStatus(stream);
    }

    @Override
    public void onShutdown() {
        // Shutdown does not call removeSession. With a promise, only the promise is failed.
        if (callback != null) {
            callback.failed();
        } else {
            // Without a promise, the client's subscribe stream is found by this stream's media
            // session id. Nothing happens when the client holds none.
            Stream subscribeStream = mediaClient.getSubscribeStreamById(
                    stream.getMediaSessionId());
            if (subscribeStream != null) {
                subscribeStream.setInfo("Agent servicing origin stream is shutting down");
                subscribeStream.setStatus(StreamStatus.FAILED);

                // The subscribe session is terminated before the status event is sent.
                mediaClient.terminateSubscribeSession(subscribeStream);

                mediaClient.getCallbackHandler().notifyStreamStatusEvent(subscribeStream);
                MediaHandlerUtils.logStreamStatus(stream);
            }
        }
    }
}
