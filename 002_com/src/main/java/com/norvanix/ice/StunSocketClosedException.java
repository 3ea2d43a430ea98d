package com.norvanix.ice;

/**
 * Thrown when a STUN socket is closed
 */
public class StunSocketClosedException extends RuntimeException {
    /**
     * Unchecked, so callers on socket paths need not declare it.
     */
    public StunSocketClosedException(String message) {
        super(message);
    }

    public StunSocketClosedException(String message, Throwable cause) {
        super(message, cause);
    }
}
