package com.norvanix.server.remote.agent;

/**
 * Agent state
 */
public enum AgentState {
    NEW,      //initial state
    /**
     * Entered only from NEW, when the remote side sends getVersion.
     */
    CONNECTED,
    PROCESSED_LOCAL,
    PROCESSED_REMOTE,
    FAILED,   //failed state
    STOPPED   //stopped state
}
