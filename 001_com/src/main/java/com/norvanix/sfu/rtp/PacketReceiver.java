/*
 * Contract for a named consumer that is handed incoming RTP packets.
 */
package com.norvanix.sfu.rtp;

import com.norvanix.rtp.packet.RtpPacket;

public interface PacketReceiver {
    String getName();

    void receivePacket(RtpPacket packet);
}
