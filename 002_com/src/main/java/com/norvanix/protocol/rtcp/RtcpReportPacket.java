/*
 * Reads and writes an RTCP extended report body: the sender SSRC, then the report blocks, each
 * decoded and encoded by RtcpReportBlock. encodeBody sizes the buffer first and then writes into
 * it, so getSize and encode must agree.
 */
package com.norvanix.protocol.rtcp;

import com.norvanix.rtp.packet.RtcpPacket;

import java.util.ArrayList;
import java.util.List;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

/**
 * Extended report packet (RFC 3611, packet type 207): the SSRC of the sender and its report blocks.
 */
public class RtcpReportPacket extends RtcpPacket {

    private final long ssrc;
    private final List<RtcpReportBlock> reportBlocks = new ArrayList<RtcpReportBlock>();

    public RtcpReportPacket(long ssrc) {
        super(Type.EXTENDED_REPORT);
        // Keeps the SSRC as an unsigned 32-bit value, so -1 becomes 4294967295.
        this.ssrc = ssrc & 0xffffffffL;
    }

    public static RtcpReportPacket decode(ChannelBuffer body) {
        RtcpReportPacket packet = new RtcpReportPacket(body.readUnsignedInt());
        // Stops once fewer than 4 bytes are left, the size of a block header; any trailing bytes
        // stay unread.
        while (body.readableBytes() >= 4) {
            packet.reportBlocks.add(RtcpReportBlock.decode(body));
        }
        return packet;
    }

    @Override
    public long getSenderSsrc() {
        return ssrc;
    }

    public List<RtcpReportBlock> getReportBlocks() {
        return reportBlocks;
    }

    @Override
    protected ChannelBuffer encodeBody() {
        // 4 bytes for the SSRC, then each block's size; two blocks with 8 bytes of contents give 4
        // + 12 + 12 = 28.
        int size = 4;
        for (RtcpReportBlock block : reportBlocks) {
            size += block.getSize();
        }
        ChannelBuffer body = ChannelBuffers.buffer(size);
        body.writeInt((int) ssrc);
        for (RtcpReportBlock block : reportBlocks) {
            block.encode(body);
        }
        return body;
    }

    @Override
    public String toString() {
        return "RtcpReportPacket{ssrc=" + ssrc + ", blocks=" + reportBlocks.size() + "}";
    }
}
