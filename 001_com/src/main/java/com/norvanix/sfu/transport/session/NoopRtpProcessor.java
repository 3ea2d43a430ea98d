/*
 * Leaves packets unchanged and packetizes a frame by returning a new list holding the frame's own
 * packets.
 */
package com.norvanix.sfu.transport.session;

import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.media.rtp.frame.MediaFrame;

import java.util.ArrayList;
import java.util.List;

public class NoopRtpProcessor implements RtpPacketProcessor {

    @Override
    public void process(RtpPacket packet) { }

    @Override
    public List<RtpPacket> packetize(MediaFrame frame) {
        return new ArrayList<>(frame.getPackets());
    }

}
