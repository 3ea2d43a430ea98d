/*
 * Holds the timestamp and 16-bit sequence value the jitter buffers measure staleness and
 * continuity against, plus static wrap-aware comparisons for 16-bit sequence numbers and 32-bit
 * RTP timestamps. Until updateFromFrame or setState runs it is in its initial state, in which
 * nothing is stale and only key frames count as continuous.
 */
package com.norvanix.media.frame.timing;

import com.norvanix.rtp.packet.RtpPacket;

public class DecodingState implements Cloneable{
    private boolean  initialState = true;
    private long timestamp;
    private int sequenceNumber;

    public DecodingState() {}

    /**
     * Stores the frame's header size value as the sequence value that a following frame's trailer
     * value must continue.
     */
    public void updateFromFrame(Frame frame) {
        sequenceNumber = frame.getHeaderSize();
        timestamp = frame.getTimestamp();
        initialState = false;
    }

    public void setState(long timestamp, int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
        this.timestamp = timestamp;
        initialState = false;
    }

    public void updateFromPacket(RtpPacket packet) {
        // Check if current sequence number belongs to the currently decoded frame.
        if (packet.getTimestamp() == timestamp)
            sequenceNumber = newerSequence(packet.getSeqNumber(), sequenceNumber);
    }

    /**
     * Ahead means at or before the stored timestamp, not newer; this is what marks frames and
     * packets stale.
     */
    public boolean isFrameAhead(Frame frame) {
        if (initialState)
            return false;
        return !isTimestampNewer(frame.getTimestamp(), timestamp);
    }

    public boolean isPacketAhead(RtpPacket packet) {
        if (initialState)
            return false;
        return !isTimestampNewer(packet.getTimestamp(), timestamp);
    }
    
    public boolean isContinuousFrame(Frame frame) {
        if (FrameType.videoFrameKey.equals(frame.getHeader())) {
            return true;
        }
        if (initialState)
            return false;
        return isNextSequence(frame.getTrailerSize());
    }

    /**
     * Masks to 16 bits, so after 65535 the next value is 0.
     */
    boolean isNextSequence(int nextSequenceNumber) {
        return nextSequenceNumber == ((sequenceNumber + 1) & 0xffff);
    }
    /**
     * Sequence number handling
     */
    public static int newerSequence(int newSequence, int oldSequence) {
        return isSequenceNewer(newSequence, oldSequence) ? newSequence : oldSequence;
    }

    /**
     * True when the values differ and the forward 16-bit distance is under 32768: new 2 over last
     * 65534 is newer (distance 4), the reverse is not.
     */
    public static boolean isSequenceNewer(int newVal, int lastVal) {
        return (newVal & 0xffff) != (lastVal & 0xffff) && ((newVal - lastVal) & 0xffff) < 0x8000;
    }

    /**
     * Same rule over 32 bits for RTP timestamps.
     */
    public static boolean isTimestampNewer(long newVal, long lastVal) {
        return (newVal & 0xffffffffL) != (lastVal & 0xffffffffL) && ((newVal - lastVal) & 0xffffffffL) < 0x80000000L;
    }

    /**
     * \returns positive distance if newerTimestamp is newer than olderTimestamp, otherwise a negative one
     */
    public static long timestampDistance(long newerTimestamp, long olderTimestamp) {
        // Example: 10 and 5 give 5, while 5 and 10 give -5.
        return isTimestampNewer(newerTimestamp, olderTimestamp) ?
                (((newerTimestamp + 0xffffffffL) - olderTimestamp) % 0xffffffffL) :
                -(((olderTimestamp + 0xffffffffL) - newerTimestamp) % 0xffffffffL);
    }

    public Integer getSequenceNumber() {
        return sequenceNumber;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isInitialState() {
        return initialState;
    }

    /**
     * Object.clone copies the three primitive fields, so clones advance independently.
     */
    @Override
    public DecodingState clone() throws CloneNotSupportedException {
        return (DecodingState)super.clone();
    }

    @Override
    public String toString() {
        return "DecodingState{" +
                "inInitialState=" + initialState +
                ", timestamp=" + timestamp +
                ", sequenceNumber=" + sequenceNumber +
                '}';
    }
}
