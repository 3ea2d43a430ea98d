package com.norvanix.rtp.packet;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * Reception report block of a sender or receiver report (RFC 3550, 6.4.1), 24 bytes:
 *
 <pre>
   |                 SSRC_1 (SSRC of first source)                 |
   | fraction lost |       cumulative number of packets lost       |
   |           extended highest sequence number received           |
   |                      interarrival jitter                      |
   |                         last SR (LSR)                         |
   |                   delay since last SR (DLSR)                  |
 </pre>
 */
public class ReceiverReport {

    /**
     * 4 bytes of SSRC, 1 of fraction lost, 3 of cumulative lost, then four 32-bit words: 4 + 1 + 3
     * + 16 = 24.
     */
    public static final int SIZE = 24;

    private long ssrc;
    private int fractionLost;
    private int cumulativeLost;
    private long highestSeq;
    private long jitter;
    private long lastSr;
    private long delaySinceLastSr;

    /**
     * Reads exactly SIZE bytes from the reader index; callers first check that 24 bytes are
     * readable.
     */
    static ReceiverReport decode(ChannelBuffer buffer) {
        ReceiverReport report = new ReceiverReport();
        report.ssrc = buffer.readUnsignedInt();
        report.fractionLost = buffer.readUnsignedByte();
        // 24-bit signed value
        report.cumulativeLost = (buffer.readMedium() << 8) >> 8;
        report.highestSeq = buffer.readUnsignedInt();
        report.jitter = buffer.readUnsignedInt();
        report.lastSr = buffer.readUnsignedInt();
        report.delaySinceLastSr = buffer.readUnsignedInt();
        return report;
    }

    /**
     * Writes exactly SIZE bytes. Longs keep their low 32 bits and writeMedium keeps the low 24
     * bits, so a cumulativeLost of -1 goes out as 0xFFFFFF.
     */
    void encode(ChannelBuffer buffer) {
        buffer.writeInt((int) ssrc);
        buffer.writeByte(fractionLost);
        buffer.writeMedium(cumulativeLost);
        buffer.writeInt((int) highestSeq);
        buffer.writeInt((int) jitter);
        buffer.writeInt((int) lastSr);
        buffer.writeInt((int) delaySinceLastSr);
    }

    public long getSsrc() {
        return ssrc;
    }

    public void setSsrc(long ssrc) {
        // The mask keeps the value in 0..2^32-1, so -1 is stored as 4294967295.
        this.ssrc = ssrc & 0xffffffffL;
    }

    /**
     * @return fraction of packets lost since the previous report, in units of 1/256.
     */
    public int getFractionLost() {
        return fractionLost;
    }

    public void setFractionLost(int fractionLost) {
        // Only the low 8 bits are kept, so 256 becomes 0.
        this.fractionLost = fractionLost & 0xff;
    }

    public int getCumulativeLost() {
        return cumulativeLost;
    }

    public int getLossCount() {
        return cumulativeLost;
    }

    public void setCumulativeLost(int cumulativeLost) {
        // This value is not masked. encode writes only 24 bits, so only -8388608..8388607 comes
        // back unchanged from the wire.
        this.cumulativeLost = cumulativeLost;
    }

    public void setLostPackets(int cumulativeLost) {
        this.cumulativeLost = cumulativeLost;
    }

    /**
     * @return extended highest sequence number: sequence number cycles in the high 16 bits, the
     * highest sequence number received in the low 16 bits.
     */
    public long getHighestSeq() {
        return highestSeq;
    }

    public void setHighestSeq(long highestSeq) {
        this.highestSeq = highestSeq & 0xffffffffL;
    }

    public void setExtendedHighestSeq(long highestSeq) {
        setHighestSeq(highestSeq);
    }

    public void setSequenceNumber(short sequenceNumber) {
        // Replaces only the low 16 bits and keeps the cycle count. For example, 0x00020010 with
        // sequence 0x0020 gives 0x00020020; a short of -1 is taken as 0xFFFF.
        highestSeq = (highestSeq & 0xffff0000L) | (sequenceNumber & 0xffff);
    }

    public void setSequenceNumberCycles(short cycles) {
        // Replaces only the high 16 bits. For example, 3 cycles over 0x0001FFFF gives 0x0003FFFF.
        highestSeq = ((long) (cycles & 0xffff) << 16) | (highestSeq & 0xffff);
    }

    public long getJitter() {
        return jitter;
    }

    public long getInterarrivalJitter() {
        return jitter;
    }

    public void setJitter(long jitter) {
        this.jitter = jitter & 0xffffffffL;
    }

    /**
     * @return middle 32 bits of the NTP timestamp of the last sender report received.
     */
    public long getLastSr() {
        return lastSr;
    }

    public void setLastSr(long lastSr) {
        this.lastSr = lastSr & 0xffffffffL;
    }

    /**
     * @return delay since the last sender report in units of 1/65536 seconds.
     */
    public long getDelaySinceLastSr() {
        return delaySinceLastSr;
    }

    public void setDelaySinceLastSr(long delaySinceLastSr) {
        this.delaySinceLastSr = delaySinceLastSr & 0xffffffffL;
    }

    @Override
    public String toString() {
        return "ReceiverReport{ssrc=" + ssrc + ", fractionLost=" + fractionLost + ", cumulativeLost=" + cumulativeLost
                + ", highestSeq=" + highestSeq + ", jitter=" + jitter + ", lastSr=" + lastSr
                + ", delaySinceLastSr=" + delaySinceLastSr + "}";
    }
}
