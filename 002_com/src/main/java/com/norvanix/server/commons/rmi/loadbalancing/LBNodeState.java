/*
 * LBNode constructors start every node in UNKNOWN; setState changes it.
 */
package com.norvanix.server.commons.rmi.loadbalancing;

public enum LBNodeState {
    UNKNOWN,
    FAILED,
    ACTIVE,
    CAPACITY_EXCEEDED
}
