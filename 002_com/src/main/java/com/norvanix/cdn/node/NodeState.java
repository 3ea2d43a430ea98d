/*
 * Neighbor lifecycle in the CDNNodes loop: PASSIVE retries connecting, ACTIVE gets refreshes, and
 * REMOVED is dropped.
 */
package com.norvanix.cdn.node;

public enum NodeState {

    PASSIVE,
    ACTIVE,
    REMOVED;

}
