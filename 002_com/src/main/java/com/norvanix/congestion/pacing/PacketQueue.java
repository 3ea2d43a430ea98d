/*
 * Accepts packets for later delivery; Pacer implements it with a bounded queue.
 */
package com.norvanix.congestion.pacing;

import com.norvanix.rtp.packet.RtpPacket;

public interface PacketQueue {

    void enqueue(RtpPacket packet);
}
