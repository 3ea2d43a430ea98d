package com.norvanix.server.license;

/**
 * The class for deactivation method
 *
 */
public class Deactivation {

    /**
     * Deactivates without any prompt. All the work is done in Activation.deactivate.
     */
    public static void main(String[] args) throws Exception {
        Activation.deactivate();
    }
}
