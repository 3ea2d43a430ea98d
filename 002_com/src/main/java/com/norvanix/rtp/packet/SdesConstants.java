package com.norvanix.rtp.packet;

/**
 * SDES item types (RFC 3550, 6.5).
 */
public final class SdesConstants {

    private SdesConstants() {
    }

    public enum SdesItemType {
        CNAME(1),
        NAME(2),
        EMAIL(3),
        PHONE(4),
        LOCATION(5),
        /**
         * There are no constants for codes 6 and 8, so find returns null and decode drops those
         * items.
         */
        NOTE(7);

        private final int value;

        SdesItemType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * @return the item type of the code, or null for a type not kept here.
         */
        public static SdesItemType find(int value) {
            for (SdesItemType type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return null;
        }
    }
}
