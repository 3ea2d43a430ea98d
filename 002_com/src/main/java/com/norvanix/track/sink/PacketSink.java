/*
 * Receives RTP packets one at a time and reports its own id.
 */
package com.norvanix.track.sink;

import com.norvanix.rtp.packet.RtpPacket;

public interface PacketSink {

    String getId();

    void handlePacket(RtpPacket packet);

}
