/*
 * Immutable pair of an item type and its text, both set once in the constructor.
 */
package com.norvanix.rtp.packet;

/**
 * One SDES item: its type and text.
 */
public class SdesItem {

    private final SdesConstants.SdesItemType type;
    private final String value;

    public SdesItem(SdesConstants.SdesItemType type, String value) {
        this.type = type;
        this.value = value;
    }

    public SdesConstants.SdesItemType getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        // Prints the enum constant's name, not its numeric code, so a NOTE item reads NOTE=hi.
        return type + "=" + value;
    }
}
