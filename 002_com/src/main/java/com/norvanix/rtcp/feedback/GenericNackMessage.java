/*
 * Holds generic NACK entries as LostPacket id-and-mask pairs, built from given entries, from a run
 * of lost sequence numbers or from wire data. getLostPacketIds expands the entries back to
 * sequence numbers, and buildPayload writes each entry as two 16-bit fields.
 */
package com.norvanix.rtcp.feedback;

import com.google.common.base.Joiner;
import com.norvanix.rtp.packet.RtcpFeedback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

/**
 * Generic NACK feedback message (FMT 1).

 The FCI part holds one or more PID/BLP entries: PID is the id of a lost
 packet, BLP is a bitmask of lost packets following PID.

    0               1               2               3
    0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
   +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
   |                        SSRC of packet sender                  |
   +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
   |                        SSRC of media source                   |
   +=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+
   |            PID                |             BLP               |
   +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
   |            PID                |             BLP               |
   +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+

 */
public class GenericNackMessage extends FeedbackMessage implements RtcpFeedback {

    private List<LostPacket> lostPackets = new ArrayList<LostPacket>();

    public GenericNackMessage(LostPacket ... lostPackets) {
        Collections.addAll(this.lostPackets, lostPackets);
        fmt = 1;
    }

    /**
     * Packs list[offset, offset+length) into entries: a number within 16 of the current entry's id
     * sets bit distance-1 of its mask, and a farther one starts a new entry. Distances are
     * measured from the entry's id, so the numbers are expected in ascending order; e.g. 100, 101,
     * 105, 120 gives id 100 with mask 0x11, then id 120.
     */
    public GenericNackMessage(List<Integer> list, int offset, int length) {
        LostPacket packet = null;
        for(int i=offset;i<offset+length;i++) {
            int seq = list.get(i);
            if(packet == null) {
                packet = new LostPacket(seq);
            }
            else {
                int distance = seq - packet.getPacketId();
                if(distance > 16) {
                    //диапазон неудался
                    lostPackets.add(packet);
                    packet = new LostPacket(seq);
                }
                else {
                    //целимся в следующий бит
                    packet.setMaskLostPackets(packet.getMaskLostPackets() | 1 << (distance - 1));
                }
            }
        }
        // Stores the last open entry; a zero length leaves the list empty.
        if(packet != null) lostPackets.add(packet);
        fmt = 1;
    }

    public GenericNackMessage(ChannelBuffer data, int length) {
        // length is in bytes, and each 4 bytes hold one id and one mask.
        for(int i=0;i<length;i+=4) {
            lostPackets.add(new LostPacket(data.readUnsignedShort(), data.readUnsignedShort()));
        }
        fmt = 1;
    }

    public List<LostPacket> getLostPackets() {
        return lostPackets;
    }

    /**
     * e.g. id 100 with mask 0x11 expands to 100, 101, 105.
     */
    public List<Integer> getLostPacketIds() {
        List<Integer> packetIds = new ArrayList<Integer>();
        for(LostPacket packet: lostPackets) {
            packetIds.add(packet.getPacketId());
            for(int i=0;i<16;i++) {
                if(((packet.getMaskLostPackets() >> i) & 1) > 0) {
                    // Bit i marks id + i + 1, and the result wraps at 16 bits, so id 65535 with
                    // bit 0 set also yields 0.
                    packetIds.add((packet.getPacketId() + i + 1) & 0xffff);
                }
            }
        }
        return packetIds;
    }

    @Override
    protected ChannelBuffer buildPayload() {
        // Capacity is exactly four bytes per entry; writeShort keeps the low 16 bits of the id and
        // the mask.
        ChannelBuffer buffer = ChannelBuffers.buffer(4 * lostPackets.size());
        for(LostPacket packet: lostPackets) {
            buffer.writeShort(packet.getPacketId());
            buffer.writeShort(packet.getMaskLostPackets());
        }
        return buffer;
    }

    @Override
    public String toString() {
        return "GenericNACKMessage{" +
                "lostPackets=" + Joiner.on("\n").join(lostPackets) +
                "} " + super.toString();
    }

    @Override
    public RtcpFeedbackType getType() {
        return RtcpFeedbackType.NACK;
    }

}
