/*
 * Collects receiver statistics for one RTP source and maps its RTP timestamps to wall-clock time.
 * onRtpPacket advances sequence tracking, packet and byte counters and, once a clock rate is set,
 * the jitter. update, called periodically, turns the counters into cumulative and interval loss,
 * time since the last RTCP and bitrate since its previous call. onSenderReport stores RTP-to-NTP
 * pairs; once two are stored, each packet gets an absolute time interpolated from them. Clock.now
 * values are treated as milliseconds.
 */
package com.norvanix.participant;

import com.norvanix.rtp.util.Clock;
import com.norvanix.rtp.packet.RtcpSenderReport2;
import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.media.utils.ClockUtils;
import com.norvanix.util.BoundedMap;

import java.util.Map;

public class JitterBuffer {

    /**
     * RTP timestamp to NTP-millisecond pairs from sender reports; interpolation needs exactly two.
     */
    BoundedMap<Long, Long> receivedTimes = new BoundedMap<>(2, 2);

    private long ssrc;
    private double fractionLost;
    private long cumulativeLost;
    private long extendedHighestSeq;
    private int jitter;
    private long lastSrTime;
    private long lastSr;
    private double rtt;
    private boolean received;
    private double createdAt;
    private double lastPacketTime;
    private double lastRtcpTime;
    private double transitTime;
    private int packetCount;

    private long totalBytes;
    private long prevBytes;
    private double bitrate;

    private long remoteSsrc;
    private long baseSeq;
    private long expectedCount;
    private long prevExpectedCount;
    private long prevPacketCount;
    private long maxSeq;
    /**
     * Added to maxSeq to form the extended sequence; grows by seqModulus at each detected wrap.
     */
    private long seqCycles;

    private long seqModulus = 0xFFFF;
    private int clockRate;

    private int prevTransit;
    private long lastCalcTime;


    public JitterBuffer(long ssrc) {
        long now = Clock.now();
        this.ssrc = ssrc;
        fractionLost = 0;
        cumulativeLost = 0;
        extendedHighestSeq = 0;
        jitter = 0;
        lastSrTime = 0;
        rtt = 0;
        received = false;
        createdAt = now;
        lastPacketTime = now;
        lastRtcpTime = now;
        lastCalcTime = now;
        packetCount = 0;
        totalBytes = 0;
        bitrate = 0;
        remoteSsrc = 0;

        prevBytes = 0;

        baseSeq = 0;
        prevExpectedCount = 0;
        prevPacketCount = 0;
        clockRate = 0;
    }


    public long getExtendedSeq() {
        return seqCycles + maxSeq;
    }

    /**
     * A first number, or any number while maxSeq is 0, is taken as is. A drop of more than 32767
     * is a wrap: from 65530, seq 3 adds 65535 to seqCycles and sets maxSeq to 3, so getExtendedSeq
     * gives 65538. Otherwise an equal or older number, or a jump of 500 or more, is ignored: from
     * 100, 700 is dropped and 101 kept.
     */
    public void updateMaxSeq(long seq) {
        if (maxSeq == 0) {
            maxSeq = seq;
        } else if (maxSeq - seq > seqModulus / 2) {
            seqCycles += seqModulus;
            maxSeq = seq;
        } else {
            if (seq <= maxSeq || seq - maxSeq >= 500) {
                return;
            }
            maxSeq = seq;
        }

    }

    public int update() {
        long now = Clock.now();
        extendedHighestSeq = getExtendedSeq();
        // Expected packets run from baseSeq to the extended highest sequence inclusive; loss is
        // kept to 24 bits, and more packets received than expected give 0.
        expectedCount = getExtendedSeq() - baseSeq + 1;
        cumulativeLost = expectedCount - packetCount;
        if (cumulativeLost > 0) {
            cumulativeLost &= 0xFFFFFF;
        } else {
            cumulativeLost = 0;
        }
        long expectedInterval = expectedCount - prevExpectedCount;
        prevExpectedCount = expectedCount;
        long packetInterval = packetCount - prevPacketCount;
        prevPacketCount = packetCount;
        long lostInterval = expectedInterval - packetInterval;
        if (expectedInterval == 0 || lostInterval <= 0) {
            fractionLost = 0;
        } else {
            // Fraction lost since the previous update in 8-bit fixed point: 10 lost of 100
            // expected gives 2560 / 100 = 25, about 25/256.
            fractionLost = (lostInterval << 8) / expectedInterval;
        }
        // Milliseconds since lastRtcpTime times 65.536 give units of 1/65536 s; lastRtcpTime
        // changes only through its setter.
        rtt = (now - lastRtcpTime) * 65.536;
        double delta = now - lastCalcTime;
        // Gives kbit/s: 125000 bytes over 1000 ms gives 1000. The division is in double, so a zero
        // interval yields infinity or NaN rather than an exception.
        double newBitrate = ((totalBytes - prevBytes) / (delta / 1000)) * 8 / 1000;

        lastCalcTime = now;
        prevBytes = totalBytes;
        bitrate = newBitrate;
        return 0;
    }

    public void onRtpPacket(RtpPacket packet)  {
        received = true;
        ssrc = packet.getSsrc();
        lastPacketTime = Clock.now();
        updateMaxSeq(packet.getSequenceNumber());
        // updateMaxSeq has already run, so the first packet sets both baseSeq and maxSeq to its
        // number.
        if (packetCount == 0) {
            baseSeq = packet.getSequenceNumber();
        }
        packetCount += 1;
        totalBytes += packet.getPayloadLength();
        if (clockRate > 0) {
            // Arrival time converted by ClockUtils.msToTicks at clockRate, minus the RTP
            // timestamp; only differences between transits are used, so the constant offset
            // cancels.
            int transit = (int)(ClockUtils.msToTicks((long)lastPacketTime, clockRate) - packet.getTimestamp());
            int diff = prevTransit == 0 ? 0 : transit - prevTransit;
            prevTransit = transit;
            if (diff < 0) {
                diff = -diff;
            }
            // RFC 3550 A.8 form: jitter holds 16 times the estimate, adding |D| minus a rounded
            // sixteenth of itself. From 0, D = 160 gives 160, then 160 + 160 - 10 = 310.
            jitter += diff - ((jitter + 8) >> 4);
        }
        if (receivedTimes.size() == 2) {
            long absoluteTime = RtpMath.interpolate(packet.getTimestamp(), receivedTimes);
            packet.setAbsoluteTime(absoluteTime);
        }
    }

    public boolean onSenderReport(RtcpSenderReport2 sr) {
        long rtpTs = sr.getRtpTimestamp();
        // NTP time in milliseconds: the seconds scaled, the fraction already in milliseconds.
        long time = sr.getNtpSeconds() * 1000L + sr.getNtpFraction();
        receivedTimes.put(rtpTs, time);
        // LSR of the next report blocks: the middle 32 bits of the NTP timestamp (RFC 3550, 6.4.1).
        lastSr = (sr.getNtpTimestamp() >>> 16) & 0xFFFFFFFFL;
        lastSrTime = Clock.now();
        return receivedTimes.size() == 2;
    }

    static class RtpMath {

        /**
         * (s1 - s2) / (v1 - v2), here RTP ticks per millisecond; -1 flags v1 not later than v2,
         * and callers treat -1 as failure.
         */
        static double slope(long v1, long s1, long v2, long s2) {
            if (v1 <= v2) {
                return -1;
            }
            // Floating-point division, so the fractional part of the slope is kept.
            return (double) (s1 - s2) / (v1 - v2);
        }

        /**
         * Within the base's 32-bit cycle the sequence is returned unchanged; past a wrap 2^32 is
         * added (10 with base 4294967290 gives 4294967306); behind the base across a wrap gives
         * -1.
         */
        static long extendSequence(long sequence, long sequenceBase) {
            long delta = compareSequence(sequence, sequenceBase);
            if (delta < 0) {
                return -1;
            }
            return sequence + (delta << 32);
        }

        /**
         * The int cast of the difference detects a 32-bit wrap: 1 when a is smaller but ahead (10
         * against 4294967290 casts to 16), -1 for the mirror case, otherwise 0.
         */
        static int compareSequence(long a, long b) {
            if (a < b) {
                if ((int) (a - b) > 0) {
                    return 1;
                }
            } else if ((int) (b - a) > 0) {
                return -1;
            }
            return 0;
        }

        /**
         * Fits a line through both pairs, the first in iteration order taken as the earlier
         * report, and solves it for the timestamp, rounding by +0.5. With (1000, 5000 ms) and
         * (9000, 5100 ms) the slope is 80 and the intercept -399000, so 17000 gives 5200. Any
         * failed step or negative result gives -1.
         */
        static long interpolate(long timestampToInterpolate, BoundedMap<Long, Long> times) {

            if (times.size() != 2) {
                return -1;
            }
            long val1 = 0;
            long val2 = 0;
            long seq1 = 0;
            long seq2 = 0;
            int iter = 0;
            for (Map.Entry<Long, Long> kv : times.entrySet()) {
                if (iter == 0) {
                    seq1 = kv.getKey();
                    val1 = kv.getValue();
                } else {
                    seq2 = kv.getKey();
                    val2 = kv.getValue();
                }
                iter++;
            }
            seq2 = extendSequence(seq2, seq1);
            if (seq2 < 0) {
                return -1;
            }
            double slope = slope(val2, seq2, val1, seq1);
            if (slope == -1) {
                return -1;
            }
            double intercept = seq2 - slope * val2;
            long ts = extendSequence(timestampToInterpolate, seq1);
            if (ts < 0) {
                return -1;
            }
            double result = (ts - intercept) / slope + 0.5;
            if (result < 0) {
                return -1;
            }
            return (long) result;
        }
    }

    public long getSsrc() {
        return ssrc;
    }

    public double getFractionLost() {
        return fractionLost;
    }

    public long getCumulativeLost() {
        return cumulativeLost;
    }

    public long getExtendedHighestSeq() {
        return extendedHighestSeq;
    }

    public int getJitter() {
        return jitter;
    }

    public long getHighestSeq() {
        return extendedHighestSeq;
    }

    public long getLastSr() {
        return lastSr;
    }

    /**
     * @return DLSR: the time since the last sender report came, in units of 1/65536 s; 0 when none
     * came.
     */
    public double getDelaySinceLastSr() {
        return lastSrTime == 0 ? 0 : (Clock.now() - lastSrTime) * 65536 / 1000.0;
    }

    public long getLastSrTime() {
        return lastSrTime;
    }

    public void setLastSrTime(long lastSrTime) {
        this.lastSrTime = lastSrTime;
    }

    public double getRtt() {
        return rtt;
    }

    public boolean isReceived() {
        return received;
    }

    public void setReceived(boolean received) {
        this.received = received;
    }

    public double getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(double createdAt) {
        this.createdAt = createdAt;
    }

    public double getLastPacketTime() {
        return lastPacketTime;
    }

    public void setLastPacketTime(double lastPacketTime) {
        this.lastPacketTime = lastPacketTime;
    }

    public double getLastRtcpTime() {
        return lastRtcpTime;
    }

    public void setLastRtcpTime(double lastRtcpTime) {
        this.lastRtcpTime = lastRtcpTime;
    }

    public double getTransitTime() {
        return transitTime;
    }

    public void setTransitTime(double transitTime) {
        this.transitTime = transitTime;
    }

    public int getPacketCount() {
        return packetCount;
    }

    public void setPacketCount(int packetCount) {
        this.packetCount = packetCount;
    }

    public int getClockRate() {
        return clockRate;
    }

    /**
     * Jitter stays 0 until this is above 0.
     */
    public void setClockRate(int clockRate) {
        this.clockRate = clockRate;
    }

    public double getBitrate() {
        return bitrate;
    }

    public long getRemoteSsrc() {
        return remoteSsrc;
    }

    public void setRemoteSsrc(long remoteSsrc) {
        this.remoteSsrc = remoteSsrc;
    }

    public long getExpectedCount() {
        return expectedCount;
    }

    public long getTotalBytes() {
        return totalBytes;
    }
}
