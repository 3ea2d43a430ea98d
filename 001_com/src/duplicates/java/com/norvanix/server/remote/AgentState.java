package com.norvanix.server.remote;

/**
 * WebRTC agent states
 */
public enum AgentState {
    /**
     * NEW is the only state from which a connection attempt is made.
     */
    NEW,//was created but not initialized
    CONNECTED,
    PROCESSED_LOCAL,
    PROCESSED_REMOTE,
    FAILED,
    STOPPED;//agent has been closed

}
