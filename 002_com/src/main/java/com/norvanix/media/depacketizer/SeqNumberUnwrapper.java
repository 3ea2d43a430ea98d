package com.norvanix.media.depacketizer;

/**
 * Extends 16-bit RTP seq numbers to a long that keeps growing across wraps.
 */
public class SeqNumberUnwrapper {

    private long extendedSeq = -1;
    private long lastRawSeq = -1;

    public synchronized void update(long seq) {
        long older = lastRawSeq;

        if (extendedSeq == -1) {
            // packet with first sequence
            extendedSeq = 0x10000 + seq;
        } else {
            extendedSeq = (older & 0x7FFF_FFFF_FFFF_0000L) + seq;

            // check if sequence is not greater (looping back) or smaller than highest
            if (older - extendedSeq > 65_535 - 49) { // 16 bit negative rollover
                extendedSeq += 0x10000;
            } else if (extendedSeq - older > 65_535 - 49) { // 16 bit positive rollover
                extendedSeq -= 0x10000;
            }
        }
        lastRawSeq = extendedSeq;
    }


    public synchronized long getExtended() {
        return extendedSeq;
    }
}
