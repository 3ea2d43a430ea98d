package com.norvanix.server.rtmfp.command.exception;

/**
 * A flow message that can not be parsed: unknown type or broken AMF header.
 */
public class ParseException extends Exception {

    /**
     * Thrown by Message.parse for an unknown type or a too-short body.
     */
    public ParseException(String message) {
        super(message);
    }

    public ParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
