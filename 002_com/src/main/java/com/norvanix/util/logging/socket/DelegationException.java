package com.norvanix.util.logging.socket;

/**
 * A runtime exception indicating a problem with reflecting a method call.
 */
public class DelegationException extends RuntimeException {

    /**
     * Thrown with a message only.
     */
    public DelegationException(String s) {
        super(s);
    }

    /**
     * Keeps the underlying reflection failure as the cause.
     */
    public DelegationException(String s, Throwable throwable) {
        super(s, throwable);
    }

    /**
     * Wraps a cause without a message.
     */
    public DelegationException(Throwable throwable) {
        super(throwable);
    }
}
