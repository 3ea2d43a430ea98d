/*
 * Extends `Throwable` directly, so `catch (Exception e)` blocks do not catch it.
 */
package com.norvanix.rest.server.exception;

public class UnsupportedStreamNameException extends Throwable {
    public UnsupportedStreamNameException(String unsupported_stream_name_characters_plus) {
        super(unsupported_stream_name_characters_plus);
    }
}
