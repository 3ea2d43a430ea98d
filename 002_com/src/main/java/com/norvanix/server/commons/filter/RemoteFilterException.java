/*
 * Checked exception for remote filter failures, built from a message, a cause, or both; there is
 * no no-argument constructor.
 */
package com.norvanix.server.commons.filter;

public class RemoteFilterException extends Exception {

    public RemoteFilterException(String message) {
        super(message);
    }

    public RemoteFilterException(Throwable cause) {
        super(cause);
    }

    public RemoteFilterException(String s, Throwable throwable) {
        super(s, throwable);
    }
}
