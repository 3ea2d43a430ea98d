/*
 * Checked exception SubscribeClient throws when building, creating a transaction for or sending a
 * SUBSCRIBE fails, with the cause attached.
 */
package com.norvanix.sip.subscribe;

public class SubscribeException extends Exception {
    public SubscribeException() {
        super();
    }

    public SubscribeException(String message) {
        super(message);
    }

    public SubscribeException(String message, Throwable cause) {
        super(message, cause);
    }

    public SubscribeException(Throwable cause) {
        super(cause);
    }
}
