/*
 * Callbacks through which agents and AgentConnector report readiness, failures and shutdown.
 */
package com.norvanix.server.remote;

public interface AgentListener {
    void onReadyToPlay(Agent agent, String streamName);
    void onNotFound(String streamName);
    void onConnectionFailed();
    void onPlayFailed(String reason);
    void onShutdown();
}
