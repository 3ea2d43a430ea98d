package com.norvanix.server.remote;

public enum AgentState {
    /**
     * Agents are created in this state.
     */
    NEW, //initial state
    CONNECTED, //remote connected
    PROCESSED_LOCAL, //remote stream processed by local network
    PROCESSED_REMOTE, //remote stream processed by remote network
    FAILED, //some error occurred
    STOPPED; //agent stopped
}
