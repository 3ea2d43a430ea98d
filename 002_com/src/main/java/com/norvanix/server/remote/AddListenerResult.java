/*
 * Result that BaseAgent.addListener and AgentConnector.connect return when a listener joins an
 * agent.
 */
package com.norvanix.server.remote;

public enum AddListenerResult {
    ADDED,
    READY_TO_PLAY,
    FAILED
}
