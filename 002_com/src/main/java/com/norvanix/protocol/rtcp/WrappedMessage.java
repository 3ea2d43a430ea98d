package com.norvanix.protocol.rtcp;

import com.norvanix.rtp.packet.RtcpCompound;
import com.norvanix.rtp.packet.RtcpPacket;

/**
 * A single RTCP packet sent as a compound of its own.
 */
public class WrappedMessage extends RtcpCompound {

    public WrappedMessage(RtcpPacket packet) {
        // Passes the single packet on; this class adds nothing else.
        super(packet);
    }
}
