/*
 * Receives each packet a PacketSender produces, one call per packet.
 */
package com.norvanix.congestion.pacing;

import com.norvanix.rtp.packet.RtpPacket;

public interface PacketSink {

    void sendPacket(RtpPacket packet);
}
