/*
 * Checked exception that JoinRegistry.getJoinPage throws, without a message, when no ticket is
 * stored under the token. Its constructors only forward to Exception.
 */
package com.norvanix.sfu.zclient;

public class JoinException extends Exception {
    public JoinException() {
    }

    public JoinException(String message) {
        super(message);
    }

    public JoinException(String message, Throwable cause) {
        super(message, cause);
    }

    public JoinException(Throwable cause) {
        super(cause);
    }

    public JoinException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
