/*
 * Thrown by PortPool.allocate when no port left in the free list probes as unbound. The
 * constructors only forward message and cause to SoftphoneException.
 */
package com.norvanix.server.port;

import com.norvanix.sdk.softphone.exception.SoftphoneException;

public class PortAllocationException extends SoftphoneException {
    public PortAllocationException() {
        super();
    }

    public PortAllocationException(final String message) {
        super(message);
    }

    public PortAllocationException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public PortAllocationException(final Throwable cause) {
        super(cause);
    }
}
