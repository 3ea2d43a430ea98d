/*
 * Checked exception carrying only a message; callers must declare or catch it.
 */
package com.norvanix.rest.server.exception;

public class UnsupportedUriException extends Exception {

    public UnsupportedUriException(String unsupportedMixerURIScheme) {
        super(unsupportedMixerURIScheme);
    }
}
