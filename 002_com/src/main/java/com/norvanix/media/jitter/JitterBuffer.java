/*
 * Keeps incoming RTP packets ordered by sequence number up to a fixed capacity, and after each
 * offer reports whether the buffer is full, synchronized or still waiting for sync. Both offer and
 * poll pass each packet to the codec's synchronization component, fetched by codecName from the
 * shared SessionSynchronizer, so that component sees packets both entering and leaving. poll holds
 * packets back until more than minDepth are queued.
 */
package com.norvanix.media.jitter;

import com.norvanix.media.sync.SessionSynchronizer;
import com.norvanix.media.sync.SynchronizationComponent;
import com.norvanix.rtp.packet.RtpPacket;

import java.util.Comparator;
import java.util.TreeSet;

public class JitterBuffer {

    // ordered by sequence number, taking 16-bit wraparound into account
    private TreeSet<RtpPacket> packets = new TreeSet<RtpPacket>(new Comparator<RtpPacket>() {
        public int compare(RtpPacket p1, RtpPacket p2) {
            int sn1 = p1.getSequenceNumber();
            int sn2 = p2.getSequenceNumber();
            // sn1 sorts first when the low 16 bits differ and sn2 lies less than half the range
            // ahead. For example, sn1=65535 and sn2=2 give (2-65535)&0xFFFF=3, so 65535 sorts
            // first. Equal low bits compare as 0, so TreeSet.add drops a packet whose sequence
            // number is already queued.
            boolean isLess = ((sn2 & 0xFFFF) != (sn1 & 0xFFFF)
                &&  ((sn2 - sn1) & 0xFFFF) < 32768);
            return (sn1 & 0xFFFF) == (sn2 & 0xFFFF) ? 0 : (isLess ? -1 : 1);
        }
    });

    private final int minDepth;
    private final int maxSize;
    private final int rrrPeriod;
    private final String codecName;
    private final SessionSynchronizer codecStates;

    public JitterBuffer(SessionSynchronizer codecStates, int minDepth, int maxSize, int rrrPeriod, String codecName) {
        this.codecStates = codecStates;
        this.minDepth = minDepth;
        this.maxSize = maxSize;
        // Keeps the period below maxSize, so maxSize 10 with rrrPeriod 15 becomes 9 and RRR can be
        // reported before FULL takes over at size 10.
        this.rrrPeriod = rrrPeriod >= maxSize ? maxSize -1 : rrrPeriod;
        this.codecName = codecName;
    }

    public JitterBuffer(SessionSynchronizer codecStates, int maxSize, int rrrPeriod, String codecName) {
        this(codecStates, 0, maxSize, rrrPeriod, codecName);
    }

    public BufferStatus offer(RtpPacket p) {
        // A full buffer rejects the packet without adding it or touching the codec state.
        if (packets.size() >= maxSize) {
            return BufferStatus.ERROR;
        }
        SynchronizationComponent codecState = codecStates.getComponent(codecName);
        codecState.applyTimestamp(p);
        boolean synced = codecState.isSynchronized();
        packets.add(p);
        int size = packets.size();
        // FULL wins over the sync result. Otherwise an unsynchronized buffer reports RRR whenever
        // its size reaches a multiple of rrrPeriod (9, 18 for period 9) and AWAIT_SYNC at other
        // sizes.
        if (size == maxSize) {
            return BufferStatus.FULL;
        } else if (!synced) {
            if (size > 0 && size % rrrPeriod == 0) {
                return BufferStatus.RRR;
            } else {
                return BufferStatus.AWAIT_SYNC;
            }
        } else {
            return BufferStatus.READY;
        }
    }

    public RtpPacket poll() {
        RtpPacket p = null;
        // Returns null while minDepth or fewer packets are queued.
        if (packets.size() > minDepth) {
            p = packets.pollFirst();
            codecStates.getComponent(codecName).applyTimestamp(p);
        }
        return p;
    }

    public void dropFirst(int n) {
        if (n < 1) {
            return;
        }
        // Removes the n lowest-ordered packets. pollFirst returns null on an empty set, so a
        // larger n just empties the buffer.
        while (n != 0) {
            packets.pollFirst();
            n--;
        }
    }

    public void clear() {
        packets.clear();
    }

}
