/*
 * Represents a BYE packet. Decoding reads up to the header count of SSRCs, then an optional
 * length-prefixed UTF-8 reason. Encoding writes the SSRCs and the reason, zero-padded to a 4-byte
 * boundary, with the header count taken from the SSRC list size.
 */
package com.norvanix.rtp.packet;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

/**
 * Goodbye packet (RFC 3550, 6.6, packet type 203): the sources that leave and an optional reason.
 */
public class RtcpBye extends RtcpPacket {

    private final List<Long> ssrcs = new ArrayList<Long>();
    private String reason;

    public RtcpBye() {
        super(Type.BYE);
    }

    static RtcpBye decode(ChannelBuffer body, int count) {
        RtcpBye bye = new RtcpBye();
        for (int i = 0; i < count && body.readableBytes() >= 4; i++) {
            bye.ssrcs.add(body.readUnsignedInt());
        }
        if (body.readable()) {
            // Clamping the length byte to the remaining bytes lets a truncated reason decode
            // instead of throwing.
            int length = Math.min(body.readUnsignedByte(), body.readableBytes());
            byte[] text = new byte[length];
            body.readBytes(text);
            bye.reason = new String(text, StandardCharsets.UTF_8);
        }
        return bye;
    }

    /**
     * Sets the source that sends the BYE (the first SSRC of the packet).
     */
    public void setSenderSsrc(long ssrc) {
        // Replaces every listed SSRC, so the packet then names only this source.
        ssrcs.clear();
        ssrcs.add(ssrc & 0xffffffffL);
    }

    @Override
    public long getSenderSsrc() {
        return ssrcs.isEmpty() ? 0 : ssrcs.get(0);
    }

    public List<Long> getSsrcs() {
        return ssrcs;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getReason() {
        return reason;
    }

    @Override
    protected int getCount() {
        return ssrcs.size();
    }

    @Override
    protected ChannelBuffer encodeBody() {
        byte[] text = reason != null ? reason.getBytes(StandardCharsets.UTF_8) : new byte[0];
        int textLength = Math.min(text.length, 255);
        // The reason takes its length byte plus its text, rounded up to whole words: a 3-byte
        // reason needs (1+3+3)/4*4 = 4 bytes, and with two SSRCs the body is 8+4 = 12.
        int size = ssrcs.size() * 4 + (reason != null ? (1 + textLength + 3) / 4 * 4 : 0);
        ChannelBuffer body = ChannelBuffers.buffer(size);
        for (long ssrc : ssrcs) {
            body.writeInt((int) ssrc);
        }
        if (reason != null) {
            body.writeByte(textLength);
            body.writeBytes(text, 0, textLength);
            // Fills the rest of the rounded-up size with zero bytes.
            body.writeZero(body.writableBytes());
        }
        return body;
    }

    @Override
    public String toString() {
        return "RtcpBye{ssrcs=" + ssrcs + ", reason=" + reason + "}";
    }
}
