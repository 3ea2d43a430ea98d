package com.norvanix.cdn.node;

/**
 * Provides application level node processing capabilities presentation to neighbor nodes
 */
public interface ICDNNodeStateProvider {
    /**
     * Returns Node processing capabilities state
     * @see CDNNodeState
     * @return current CDNNodeState
     */
    CDNNodeState getCurrentState();
}
