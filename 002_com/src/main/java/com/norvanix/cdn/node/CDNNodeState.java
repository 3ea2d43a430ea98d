package com.norvanix.cdn.node;

/**
 * List of neighbor node processing capabilities presentations
 */
public enum CDNNodeState {
    /**
     * Unknown neighbor node capabilities
     */
    UNKNOWN,
    /**
     * Neighbor node can't process streams and create connections with other nodes
     * Usually because node is starting up, restoring streams or shutting down
     */
    PASSIVE,
    /**
     * Neighbor node can establish peer connections within it group, create profiles for existing streams and profiles
     */
    GROUP_CONNECTIONS_ALLOWED,
    /**
     * Neighbor node can establish new peer connections but can't add profiles
     */
    CONNECTIONS_ALLOWED,
    /**
     * Neighbor node can establish new peer connections and process new streams
     */
    NEW_STREAMS_ALLOWED;
}
