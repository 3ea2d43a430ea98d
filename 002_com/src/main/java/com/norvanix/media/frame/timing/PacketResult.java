/*
 * Packet insertion outcomes; negative codes mean rejection or error, and the buffers treat only
 * positive codes as an accepted packet.
 */
package com.norvanix.media.frame.timing;

public enum  PacketResult {
    outOfBoundsPacket(-7),
    notInitialized(-6),
    oldPacket(-5),
    generalError(-4),
    flushIndicator(-3),
    timeStampError(-2),
    sizeError(-1),
    noError(0),
    incomplete(1),
    completeSession(3),
    decodableSession(4),
    duplicatePacket(5);

    int value;
    PacketResult(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
