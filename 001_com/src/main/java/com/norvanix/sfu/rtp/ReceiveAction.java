/*
 * Parameterless callback that a track stores and returns from getCallback.
 */
package com.norvanix.sfu.rtp;

public interface ReceiveAction {
    void execute();
}
