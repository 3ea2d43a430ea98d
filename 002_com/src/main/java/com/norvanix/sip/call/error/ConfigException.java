/*
 * Checked exception for user or stack configuration errors, carrying only an optional message and
 * cause.
 */
package com.norvanix.sip.call.error;

/**
 * User/stack configuration exception
 */
public class ConfigException extends Exception {
    public ConfigException() {
    }

    public ConfigException(String message) {
        super(message);
    }

    public ConfigException(String message, Throwable cause) {
        super(message, cause);
    }

    public ConfigException(Throwable cause) {
        super(cause);
    }
}
