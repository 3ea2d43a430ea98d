/*
 * Checked exception for RTMFP failures; its four constructors pass message and cause unchanged to
 * Exception.
 */
package com.norvanix.server.rtmfp.exceptions;

public class RtmfpException extends Exception {

    public RtmfpException() {
    }

    public RtmfpException(String message) {
        super(message);
    }

    public RtmfpException(String message, Throwable cause) {
        super(message, cause);
    }

    public RtmfpException(Throwable cause) {
        super(cause);
    }
}
