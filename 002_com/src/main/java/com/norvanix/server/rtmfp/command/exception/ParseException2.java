package com.norvanix.server.rtmfp.command.exception;

/**
 * A flow message that can not be parsed: unknown type or broken AMF header.
 */
public class ParseException2 extends Exception {

    public ParseException2(String message) {
        super(message);
    }

    public ParseException2(String message, Throwable cause) {
        super(message, cause);
    }
}
