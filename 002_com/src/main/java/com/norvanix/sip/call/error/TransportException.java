/*
 * Checked exception for errors in or caused by the transport, holding only an optional message and
 * cause.
 */
package com.norvanix.sip.call.error;

/**
 * Error in or due transport
 */
public class TransportException extends Exception {
    public TransportException() {
    }

    public TransportException(String message) {
        super(message);
    }

    public TransportException(String message, Throwable cause) {
        super(message, cause);
    }

    public TransportException(Throwable cause) {
        super(cause);
    }
}
