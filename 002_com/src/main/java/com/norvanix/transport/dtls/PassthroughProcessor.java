/*
 * Leaves outgoing packets untouched and turns a frame into a new list holding the depacketizer's
 * packets unchanged, in iteration order.
 */
package com.norvanix.transport.dtls;

import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.media.depacketizer.AbstractDepacketizer;

import java.util.ArrayList;
import java.util.List;

public class PassthroughProcessor implements PacketProcessor {
    @Override
    public void prepareOutgoing(RtpPacket p) {

    }

    @Override
    public List<RtpPacket> processIncoming(AbstractDepacketizer depacketizer) {
        return new ArrayList<>(depacketizer.getPackets());
    }
}
