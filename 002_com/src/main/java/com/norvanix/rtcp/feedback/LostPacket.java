/*
 * Mutable NACK entry: a lost sequence number plus a mask in which bit i marks packetId + i + 1 as
 * lost too.
 */
package com.norvanix.rtcp.feedback;

public class LostPacket {
    private int packetId;
    /**
     * Only the low 16 bits are sent by GenericNackMessage.buildPayload.
     */
    private int maskLostPackets;

    /**
     * Leaves the mask at 0, meaning only packetId is lost.
     */
    public LostPacket(int packetId) {
        this.packetId = packetId;
    }

    public LostPacket(int packetId, int maskLostPackets) {
        this.packetId = packetId;
        this.maskLostPackets = maskLostPackets;
    }

    public int getPacketId() {
        return packetId;
    }

    public void setPacketId(int packetId) {
        this.packetId = packetId;
    }

    public int getMaskLostPackets() {
        return maskLostPackets;
    }

    public void setMaskLostPackets(int maskLostPackets) {
        this.maskLostPackets = maskLostPackets;
    }

    @Override
    public String toString() {
        return "LostPacket{" +
                "packetId=" + packetId +
                ", maskLostPackets=" + maskLostPackets +
                '}';
    }
}
