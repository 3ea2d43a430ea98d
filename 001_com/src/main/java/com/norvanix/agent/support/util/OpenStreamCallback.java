package com.norvanix.agent.support.util;

import com.norvanix.server.remote.Agent;
import com.norvanix.server.remote.AgentListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Agent listener for tests that open a remote stream: starts playing as soon as the agent is
 * ready, and logs why the stream could not be opened otherwise.
 */
public class OpenStreamCallback implements AgentListener {
    private static final Logger log = LoggerFactory.getLogger(OpenStreamCallback.class);

    @Override
    public void onReadyToPlay(Agent agent, String streamName) {
        // Playing starts from the ready callback, so the test does not need to call play.
        agent.play();
    }

    @Override
    public void onNotFound(String streamName) {
        // Failures are only logged. A test sees them as a wait that times out.
        log.warn("Stream not found: " + streamName);
    }

    @Override
    public void onConnectionFailed() {
        log.warn("Connection failed");
    }

    @Override
    public void onPlayFailed(String reason) {
        log.warn("Play failed: " + reason);
    }

    @Override
    public void onShutdown() {
        log.info("Agent shut down");
    }
}
