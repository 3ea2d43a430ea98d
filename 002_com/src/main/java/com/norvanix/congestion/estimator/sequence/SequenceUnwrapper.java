package com.norvanix.congestion.estimator.sequence;

/**
 * Expands 16-bit sequence numbers into a continuous long. -1 means no value has been seen yet.
 */
public class SequenceUnwrapper {

    long last=-1;

    long unwrap(long payloadType) {
        // The first value is returned unchanged. Only update() stores it.
        if (last==-1) return payloadType;
        long lastType=last&0xFFFFL;
        long delta=payloadType-lastType;
        if (isNewer(payloadType, lastType)) {
            // newer value: step forward across the 16-bit wrap
            if (delta < 0) delta += 0x10000;
        } else {
            // older value: step back across the wrap unless that goes below zero
            if (delta > 0 && last + delta - 0x10000 >= 0) delta -= 0x10000;
        }
        return last+delta;
    }


    void setLast(long last) {
        this.last = last;
    }

    public long update(long payloadType) {
        long newSeqNum = unwrap(payloadType);
        setLast(newSeqNum);
        return newSeqNum;
    }

    boolean isNewer(long seq1, long seq2) {
        // A gap of exactly half the range is ambiguous, so the numerically larger value counts as
        // newer.
        if ((seq1 - seq2 & 0xFFFFL) == 0x8000) return seq1 > seq2;
        else if (seq1==seq2) return false;
        else return (seq1 - seq2 & 0xFFFFL) < 0x8000;


    }
}
