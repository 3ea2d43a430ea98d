/*
 * Callback through which a PacketQueue delivers each packet, passing itself as the source.
 */
package com.norvanix.congestion.pacing;

import com.norvanix.rtp.packet.RtpPacket;

public interface PacketListener {

    void onPacket(PacketQueue queue, RtpPacket packet);
}
