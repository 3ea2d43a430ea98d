/*
 * Millisecond limits shared by the direct-publish test waits.
 */
package com.norvanix.directpublish.test;

public class TestTimeouts {
    public static final int SHORT_TIMEOUT_MS = 6000;
    public static final int LONG_TIMEOUT_MS = 15000;
}
