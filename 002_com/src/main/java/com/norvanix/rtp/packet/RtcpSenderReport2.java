package com.norvanix.rtp.packet;

import org.apache.commons.net.ntp.TimeStamp;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

/**
 * Sender report (RFC 3550, 6.4.1, packet type 200): the sender info ties the NTP wallclock to the
 * RTP timestamp and counts the packets and octets sent.
 */
public class RtcpSenderReport2 extends RtcpReport {

    private long ntpSeconds;
    private long ntpFraction;
    private long rtpTimestamp;
    private long packetCount;
    private long octetCount;

    public RtcpSenderReport2() {
        super(Type.SENDER_REPORT);
    }

    static RtcpSenderReport2 decode(ChannelBuffer body, int count) {
        RtcpSenderReport2 report = new RtcpSenderReport2();
        // Sender info fields in wire order, each read as an unsigned 32-bit value into a long.
        report.ssrc = body.readUnsignedInt();
        report.ntpSeconds = body.readUnsignedInt();
        report.ntpFraction = body.readUnsignedInt();
        report.rtpTimestamp = body.readUnsignedInt();
        report.packetCount = body.readUnsignedInt();
        report.octetCount = body.readUnsignedInt();
        report.decodeReports(body, count);
        return report;
    }

    @Override
    protected ChannelBuffer encodeInfo() {
        // Five 32-bit words, 20 bytes; the report blocks are not part of this buffer.
        ChannelBuffer info = ChannelBuffers.buffer(20);
        // The setters mask every field to 32 bits, so these casts keep all of its bits.
        info.writeInt((int) ntpSeconds);
        info.writeInt((int) ntpFraction);
        info.writeInt((int) rtpTimestamp);
        info.writeInt((int) packetCount);
        info.writeInt((int) octetCount);
        return info;
    }

    public long getNtpSeconds() {
        return ntpSeconds;
    }

    public void setNtpSeconds(long ntpSeconds) {
        this.ntpSeconds = ntpSeconds & 0xffffffffL;
    }

    public void setNtpTimestampMsw(int ntpSeconds) {
        setNtpSeconds(ntpSeconds);
    }

    /**
     * @return the fraction of the NTP second in milliseconds, as readers add it to the seconds
     * times 1000.
     */
    public long getNtpFraction() {
        // Converts the raw fraction to milliseconds, e.g. 0x80000000 (half a second) * 1000 >>> 32
        // = 500. The product stays below 2^42, so it cannot overflow. setNtpFraction takes the raw
        // fraction, not milliseconds.
        return (ntpFraction * 1000) >>> 32;
    }

    public void setNtpFraction(long ntpFraction) {
        this.ntpFraction = ntpFraction & 0xffffffffL;
    }

    public void setNtpTimestampLsw(int ntpFraction) {
        setNtpFraction(ntpFraction);
    }

    /**
     * @return the 64-bit NTP timestamp: seconds in the high word, fraction in the low word.
     */
    public long getNtpTimestamp() {
        // For seconds of 2^31 or more the result is a negative long; the bits are still the
        // correct 64-bit NTP value.
        return (ntpSeconds << 32) | ntpFraction;
    }

    /**
     * @return the NTP timestamp as Java time in milliseconds.
     */
    public long getNtpMilliseconds() {
        return new TimeStamp(getNtpTimestamp()).getTime();
    }

    public long getRtpTimestamp() {
        return rtpTimestamp;
    }

    public void setRtpTimestamp(long rtpTimestamp) {
        this.rtpTimestamp = rtpTimestamp & 0xffffffffL;
    }

    public long getPacketCount() {
        return packetCount;
    }

    public void setPacketCount(long packetCount) {
        this.packetCount = packetCount & 0xffffffffL;
    }

    public long getOctetCount() {
        return octetCount;
    }

    public void setOctetCount(long octetCount) {
        this.octetCount = octetCount & 0xffffffffL;
    }

    @Override
    public String toString() {
        return "RtcpSenderReport{ssrc=" + ssrc + ", ntp=" + ntpSeconds + "." + ntpFraction + ", rtpTimestamp=" + rtpTimestamp
                + ", packets=" + packetCount + ", octets=" + octetCount + ", reports=" + reports + "}";
    }
}
