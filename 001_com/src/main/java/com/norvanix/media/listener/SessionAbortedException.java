package com.norvanix.media.listener;

/**
 * Thrown by a session listener to abort a session that cannot proceed.
 */
public class SessionAbortedException extends Exception {

    public SessionAbortedException(String sessionId) {
        super("Session " + sessionId + " aborted");
    }
}
