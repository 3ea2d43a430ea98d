/*
 * Holds one lost-range entry of an ack: a lost count and an offset, both starting at 0. AckMessage
 * builds these while parsing, writes each pair back as two varints, and counts lostCount plus one
 * per entry in totalLostCount.
 */
package com.norvanix.server.rtmfp.message;

public class AckLostRange {


    private int lostCount = 0;
    private int offset = 0;

    public AckLostRange() {

    }

    public AckLostRange(int lostCount, int offset) {
        this.lostCount = lostCount;
        this.offset = offset;
    }

    public int getLostCount() {
        return lostCount;
    }

    public void setLostCount(int lostCount) {
        this.lostCount = lostCount;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    @Override
    public String toString() {
        return "AckLostRange{" +
                "lostCount=" + lostCount +
                ", offset=" + offset +
                '}';
    }
}
