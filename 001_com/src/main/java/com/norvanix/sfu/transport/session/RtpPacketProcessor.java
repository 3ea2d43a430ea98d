package com.norvanix.sfu.transport.session;

import com.norvanix.media.rtp.frame.MediaFrame;
import com.norvanix.rtp.packet.RtpPacket;

import java.util.List;

/**
 * Adapts packets routed to one outgoing track: rewrites a single packet in place, or gives the
 * packets to send for a whole frame.
 */
public interface RtpPacketProcessor {
    /**
     * Works on the given packet object itself; nothing is returned to send instead.
     */
    void process(RtpPacket packet);

    List<RtpPacket> packetize(MediaFrame frame);
}
