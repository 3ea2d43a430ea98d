/*
 * Role passed to AgentStorage.createAgent when AgentConnector creates a new agent.
 */
package com.norvanix.server.remote;

public enum AgentRole {
    PUBLISHER,
    SUBSCRIBER
}
