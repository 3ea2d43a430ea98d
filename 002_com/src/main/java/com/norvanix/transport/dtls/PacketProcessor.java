/*
 * Contract for per-track rewriting: prepareOutgoing edits one packet, and processIncoming turns a
 * depacketized frame into packets to send.
 */
package com.norvanix.transport.dtls;

import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.media.depacketizer.AbstractDepacketizer;

import java.util.List;

/**
 * Processes incoming and outgoing packets
 *
 */
public interface PacketProcessor {
    void prepareOutgoing(RtpPacket p);
    List<RtpPacket> processIncoming(AbstractDepacketizer depacketizer);
}
