/*
 * Diagnostic PacketSink that logs each received RTP packet at info level through a static SLF4J
 * logger; it has no id, so getId returns null.
 */
package com.norvanix.track.sink;

import com.norvanix.rtp.packet.RtpPacket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoggingPacketSink implements PacketSink {

    private static final Logger log = LoggerFactory.getLogger(LoggingPacketSink.class);

    @Override
    public String getId() {
        return null;
    }

    @Override
    public void handlePacket(RtpPacket packet) {
        log.info("Received rtp packet " + packet);
    }
}
