/*
 * Three-way option, parsed from configuration text, that also accepts the boolean words.
 */
package com.norvanix.server.rtmfp.streams;

public enum TriState {
    on, partial, off;

    /**
     * Maps "true" to on and "false" to partial. Other text must match a constant name exactly, and
     * an unmatched name returns defaultValue.
     */
    public static TriState parse(String value, TriState defaultValue) {
        try {
            if ("true".equals(value)) {
                return on;
            }
            if ("false".equals(value)) {
                return partial;
            }
            return valueOf(value);
        } catch (IllegalArgumentException e) {
            return defaultValue;
        }
    }
}
