/*
 * Parameterless callback; CodecPacketReceiver runs a track's one when its depacketizer reports
 * packet loss.
 */
package com.norvanix.sfu.rtp;

public interface SendAction {
    void execute();
}
