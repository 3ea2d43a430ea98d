/*
 * Takes subscribe and unsubscribe calls from a receiver and reports whether it is active;
 * CodecPacketReceiver skips delivery while it is active.
 */
package com.norvanix.sfu.rtp;

public interface SubscriptionHandler {
    void subscribe(PacketReceiver receiver);
    void unsubscribe(PacketReceiver receiver);
    boolean isActive();
}
