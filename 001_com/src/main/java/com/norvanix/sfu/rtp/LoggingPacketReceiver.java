/*
 * Debug receiver that logs each RTP packet at info level, using the packet's string form, and does
 * nothing else.
 */
package com.norvanix.sfu.rtp;

import com.norvanix.rtp.packet.RtpPacket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoggingPacketReceiver implements PacketReceiver {
    private static final Logger LOG = LoggerFactory.getLogger(LoggingPacketReceiver.class);

    @Override
    public String getName() {
        // Returns null rather than a name.
        return null;
    }

    @Override
    public void receivePacket(RtpPacket packet) {
        LOG.info("Received rtp packet " + packet);
    }
}
