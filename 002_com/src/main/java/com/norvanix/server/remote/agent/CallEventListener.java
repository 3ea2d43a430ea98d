package com.norvanix.server.remote.agent;

/**
 * Interface for listen agent events
 */
public interface CallEventListener {
}
