/*
 * Repackages G.711 (PCMA/PCMU) RTP packets whose packetization time differs from
 * RtpConstants.DEFAULT_PTIME into packets of the default duration, merging shorter packets and
 * splitting longer ones. Packets go in through addPacket and come out through pollPacket. When the
 * setting is off or the codec is not G.711, packets pass straight through. G.711 packets wait in a
 * pending queue until setPacketTime supplies a value, and the next addPacket flushes them. Rebuilt
 * packets are numbered from 1, and a shared byte buffer carries partial payload between calls.
 * setCodec must come before addPacket.
 */
package com.norvanix.media.jitter;

import com.norvanix.media.codec.Codec;
import com.norvanix.media.rtp.RtpConstants;
import com.norvanix.media.utils.ClockUtils;
import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.sdk.setting.Settings;
import com.google.common.collect.Lists;

import java.util.LinkedList;
import java.util.Queue;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.slf4j.Logger;

public class PacketTimeCorrector {

    private Logger log;

    private Codec codec;

    /**
     * Sequence number for the next rebuilt packet.
     */
    private int nextSeq = 1;

    /**
     * Timestamp of the next split-out packet. It is seeded from the first split packet and
     * advances by DEFAULT_PTIME per frame.
     */
    private Long nextTimestamp;

    private Integer packetTime;

    private Queue<RtpPacket> pendingPackets = new LinkedList<>();

    private Queue<RtpPacket> outputPackets = new LinkedList<>();

    /**
     * Payload bytes not yet emitted, shared by takeFrame and splitIntoFrames.
     */
    private ChannelBuffer buffer = ChannelBuffers.dynamicBuffer();

    /**
     * Whole packets held while DEFAULT_PTIME is not an exact multiple of packetTime.
     */
    private LinkedList<RtpPacket> pendingFrames = Lists.newLinkedList();

    public PacketTimeCorrector(Logger log) {
        this.log = log;
    }

    public void addPacket(RtpPacket packet) {
        if(
                !Settings.PTIME_CORRECTOR_ENABLED.getValue() ||
                (!"PCMA".equals(codec.getName()) && !"PCMU".equals(codec.getName()))
        ) {
            outputPackets.add(packet);
            return;
        }
        if (packetTime != null) {
            // have packet time
            if (packetTime != RtpConstants.DEFAULT_PTIME) {
                // packet time is wrong, correct it
                // first process pending packets
                while (pendingPackets.size() > 0) {
                    // Older held packets go first so output keeps arrival order.
                    RtpPacket pendingPacket = pendingPackets.poll();
                    processPacket(pendingPacket);
                }
                // process incoming packet
                processPacket(packet);
            } else {
                // packet time is ok
                outputPackets.add(packet);
            }
        } else {
            // no packet time, add packet to the pending queue
            pendingPackets.add(packet);
        }
    }

    private void processPacket(RtpPacket packet) {
        // Packets shorter than the default are merged; longer ones are split.
        if(RtpConstants.DEFAULT_PTIME > packetTime) {
            // pack frames
            ChannelBuffer data = takeFrame(packet);
            if (data == null) {
                // no data yet
                return;
            }
            RtpPacket p = new RtpPacket();
            p.setPayload(data);
            p.setPayloadType(packet.getPayloadType());
            p.setSsrc(packet.getSsrc());
            p.setSequenceNumber(this.nextSeq++);
            // The merged packet takes the timestamps of the packet that completed it.
            p.setRtpTimestamp(packet.getRtpTimestamp());
            p.setTimestamp(packet.getTimestamp());
            outputPackets.add(p);
        } else {
            LinkedList<ChannelBuffer> data = splitIntoFrames(packet);
            if (nextTimestamp == null) {
                // Back-dates the series so it ends one step before this packet's timestamp. A
                // packet stamped T that yields 3 frames gives T-3·DEFAULT_PTIME, T-2·DEFAULT_PTIME
                // and T-DEFAULT_PTIME.
                nextTimestamp = packet.getTimestamp() - data.size() * RtpConstants.DEFAULT_PTIME;
            }
            for (ChannelBuffer b : data) {
                // split into time slots
                RtpPacket p = new RtpPacket();
                p.setPayload(b);
                p.setPayloadType(packet.getPayloadType());
                p.setSsrc(packet.getSsrc());
                p.setSequenceNumber(this.nextSeq++);
                p.setTimestamp(nextTimestamp);
                // The RTP timestamp is derived from the millisecond timestamp at the codec's
                // sample rate.
                p.setRtpTimestamp(ClockUtils.msToTicks(nextTimestamp, codec.getSampleRate()));
                nextTimestamp += RtpConstants.DEFAULT_PTIME;
                outputPackets.add(p);
            }
        }
    }

    private ChannelBuffer takeFrame(RtpPacket packet) {
        ChannelBuffer ret;
        // p is the number of incoming packets per output packet. A whole ratio merges bytes: with
        // packetTime at half the default, p=2 and every second packet completes a frame. A
        // fractional ratio groups floor(p) whole packets, so p=1.5 forwards each packet on its
        // own.
        double p = ((double)RtpConstants.DEFAULT_PTIME) / packetTime;
        if (p == Math.floor(p)) {
            // collect payload bytes in the buffer
            buffer.writeBytes(packet.getPayload());

            // bytes needed for one frame
            int len = new Double(packet.getPayloadLength() * p).intValue();
            if (buffer.readableBytes() < len)
                return null;

            ret = buffer.readBytes(len);
            return ret;
        } else {
            // store packet and wait next packet
            pendingFrames.add(packet);

            int n = new Double(Math.floor(p)).intValue();
            if (pendingFrames.size() < n)
                return null;

            // have accumulated packets - make ret
            ret = ChannelBuffers.dynamicBuffer();
            for (int i = 0; i < n; i++) {
                ret.writeBytes(pendingFrames.poll().getPayload());
            }
        }
        return ret;
    }

    private LinkedList<ChannelBuffer> splitIntoFrames(RtpPacket packet) {
        LinkedList<ChannelBuffer> ret = Lists.newLinkedList();

        buffer.writeBytes(packet.getPayload());

        double p = ((double)RtpConstants.DEFAULT_PTIME) / packetTime;

        // Bytes per default-length frame. When packetTime is twice the default, p=0.5 and each
        // frame takes half the payload; a tail shorter than len waits in buffer for the next
        // packet.
        int len = new Double(packet.getPayloadLength() * p).intValue();

        while (buffer.readableBytes() >= len) {
            // add only full frames
            ChannelBuffer b = buffer.readBytes(len);
            ret.add(b);
        }

        return ret;
    }

    /**
     * Clears buffered bytes, output and numbering; packetTime, codec and pendingPackets are kept.
     */
    public void reset() {
        buffer = ChannelBuffers.dynamicBuffer();
        pendingFrames = Lists.newLinkedList();
        nextSeq = 1;
        outputPackets = new LinkedList<>();
        nextTimestamp = null;
    }

    public RtpPacket pollPacket() {
        // Returns null when no packet is ready.
        return outputPackets.poll();
    }

    public void setPacketTime(Integer packetTime) {
        this.packetTime = packetTime;
    }

    public void setCodec(Codec codec) {
        this.codec = codec;
    }
}
