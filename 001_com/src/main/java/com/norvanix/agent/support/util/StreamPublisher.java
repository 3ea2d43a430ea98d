package com.norvanix.agent.support.util;

import com.norvanix.media.session.MediaSession;
import com.norvanix.media.session.SessionManager;
import com.norvanix.server.commons.rmi.data.impl.AgentFilter;
import com.norvanix.server.commons.rmi.data.impl.StreamStatus;
import com.norvanix.server.remote.Agent;
import com.norvanix.server.remote.AgentFactory;
import com.norvanix.server.remote.vod.VodAgentManager;

/**
 * Publishes a test stream on the local server, for tests that need a live stream under a given
 * name: a VOD agent plays vod-live://test.mp4 in a loop as that stream.
 */
public class StreamPublisher {
    private static final String SOURCE_URI = "vod-live://test.mp4";

    private final String name;
    private final AgentFilter filter;
    private String mediaSessionId;

    public StreamPublisher(String name) {
        this.name = name;
        this.filter = new AgentFilter();
        this.filter.setUri(SOURCE_URI);
        // stop finds the agent again through this same filter of URI and local name.
        this.filter.setLocalStreamName(name);
    }

    /**
     * Starts the stream and waits until it is published.
     *
     * @throws IllegalStateException if the stream is not published within the timeout
     */
    public void publish(long timeoutMs) {
        try {
            AgentFactory.play(filter, new OpenStreamCallback());
        } catch (Exception e) {
            throw new IllegalStateException("Failed to start stream " + name, e);
        }
        if (!ConditionWaiter.waitForStream(name, timeoutMs)) {
            throw new IllegalStateException("Stream " + name + " not published in " + timeoutMs + " ms");
        }
        // The session id is kept, so getStatus and waits on it still work after stop.
        mediaSessionId = SessionManager.getInstance().findPublishedByStreamName(name).getId();
    }

    public void stop() {
        // If no agent is registered for the filter, stop does nothing.
        Agent agent = VodAgentManager.getInstance().get(filter);
        if (agent != null) {
            agent.shutdown();
        }
    }

    public String getName() {
        return name;
    }

    /**
     * Id of the media session the stream was published in; it stays known after stop.
     */
    public String getMediaSessionId() {
        return mediaSessionId;
    }

    public StreamStatus getStatus() {
        // A session that can no longer be found reads as UNPUBLISHED.
        MediaSession session = SessionManager.getInstance().getSession(mediaSessionId);
        return session == null ? StreamStatus.UNPUBLISHED : session.getStream().getStatus();
    }
}
