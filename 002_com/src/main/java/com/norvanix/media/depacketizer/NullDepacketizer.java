/*
 * Depacketizer with no content: it gives an empty payload, a null packet collection, zero sizes
 * and an empty codec name.
 */
package com.norvanix.media.depacketizer;

import com.norvanix.rtp.packet.RtpPacket;

import java.util.Collection;

public class NullDepacketizer extends AbstractDepacketizer {

    @Override
    public byte[] getPayload(boolean withPaddings) {
        return new byte[0];
    }

    @Override
    public Collection<RtpPacket> getPackets() {
        return null;
    }

    @Override
    public int computeLength(int parameter) {
        return 0;
    }

    @Override
    public int computeOffset(int parameter) {
        return 0;
    }

    @Override
    public AbstractDepacketizer clone() {
        // Returns this same instance, so the result shares every metadata field with the original.
        return this;
    }

    @Override
    public int getHeaderSize() {
        return 0;
    }

    @Override
    public int getTrailerSize() {
        return 0;
    }

    @Override
    public String getCodecName() {
        return "";
    }
}
