package com.norvanix.rtp.packet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

/**
 * Compound RTCP packet (RFC 3550, 6.1): RTCP packets sent together in one datagram, a report first.
 */
public class RtcpCompound {

    private final List<RtcpPacket> packets = new ArrayList<RtcpPacket>();
    /** Size of the compound as received (after SRTCP decryption), 0 when not set. */
    private int length;
    /** Lost packets this compound asks for (NACK). */
    private int lostCount;
    private boolean pliPending;

    /**
     * Every non-null element must be an RtcpPacket; any other RtcpFeedback fails the cast with
     * ClassCastException.
     */
    public RtcpCompound(List<? extends RtcpFeedback> packets) {
        for (RtcpFeedback packet : packets) {
            // the lists built by the RTCP sender may hold null for a packet left out
            if (packet != null) {
                this.packets.add((RtcpPacket) packet);
            }
        }
    }

    public RtcpCompound(RtcpPacket... packets) {
        this(Arrays.asList(packets));
    }

    /**
     * Reads all packets of a compound. Packets that do not decode are left out.
     */
    public static RtcpCompound decode(ChannelBuffer buffer) {
        List<RtcpPacket> packets = new ArrayList<RtcpPacket>();
        // The length is taken before the loop, because decoding moves the reader index to the end.
        int length = buffer.readableBytes();
        while (buffer.readable()) {
            // A failure ends the loop, since decode skips to the end of the buffer; the packets
            // read before it are kept.
            try {
                packets.add(RtcpPacket.decode(buffer));
            } catch (IllegalArgumentException e) {
                // decode has consumed the rest of the buffer
            }
        }
        RtcpCompound compound = new RtcpCompound(packets);
        // Once the length is set, getSize gives the received size instead of re-encoding.
        compound.setLength(length);
        return compound;
    }

    public List<RtcpPacket> getPackets() {
        return packets;
    }

    public List<RtcpPacket> getReports() {
        // Returns every packet of the compound, not only the reports.
        return packets;
    }

    public ChannelBuffer encode() {
        // Packets are joined in list order, so the first packet of the list comes first on the
        // wire.
        ChannelBuffer[] buffers = new ChannelBuffer[packets.size()];
        for (int i = 0; i < buffers.length; i++) {
            buffers[i] = packets.get(i).encode();
        }
        return ChannelBuffers.wrappedBuffer(buffers);
    }

    /**
     * @return the size as received when set, else the encoded size.
     */
    public int getSize() {
        // The received size can differ from the encoded size, because undecodable packets were
        // left out and padding was trimmed.
        if (length > 0) {
            return length;
        }
        int size = 0;
        for (RtcpPacket packet : packets) {
            size += packet.getSize();
        }
        return size;
    }

    public int getLength() {
        return getSize();
    }

    public void setLength(int length) {
        this.length = length;
    }

    /**
     * @return number of lost packets that this compound asks to resend.
     */
    public int getFeedbackCount() {
        return lostCount;
    }

    public void setLostCount(int lostCount) {
        this.lostCount = lostCount;
    }

    public boolean isPliRequest() {
        return pliPending;
    }

    public void setPliPending(boolean pliPending) {
        this.pliPending = pliPending;
    }

    @Override
    public String toString() {
        return "RtcpCompound" + packets;
    }
}
