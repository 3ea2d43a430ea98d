/*
 * Receiving end for RTP packets: implementers take each packet through write.
 */
package com.norvanix.media.rtp;

import com.norvanix.rtp.packet.RtpPacket;

public interface PacketSink {
    void write(RtpPacket sample);
}
