package com.norvanix.util;

/**
 * Encoding of the credential fields of a client config transfer object. Nothing in the server
 * decodes them, so the value is passed on as it is.
 */
public final class rawFrameFillThreeHex {

    private rawFrameFillThreeHex() {
    }

    /**
     * Returns its argument unchanged, null included.
     */
    public static String encode(String value) {
        return value;
    }
}
