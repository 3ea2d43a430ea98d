package com.norvanix.server.rtmfp.token;

/**
 * Result of checking a login token, as the status attribute of the token document.
 */
public enum TokenStatus {
    /**
     * The names are written as they are into the status attribute, so renaming a constant changes
     * the document.
     */
    ok,
    expired,
    invalid
}
