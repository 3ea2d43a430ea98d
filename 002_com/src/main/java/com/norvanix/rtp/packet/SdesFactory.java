/*
 * Static shortcuts that each build an SdesItem from one fixed item type and the given text. The
 * text is passed on unchecked, so a null or over-long value reaches SdesItem as given.
 */
package com.norvanix.rtp.packet;

import com.norvanix.rtp.packet.SdesConstants.SdesItemType;

/**
 * Creates SDES items.
 */
public final class SdesFactory {

    /**
     * Private so that the class only serves its static methods.
     */
    private SdesFactory() {
    }

    public static SdesItem cname(String value) {
        return new SdesItem(SdesItemType.CNAME, value);
    }

    public static SdesItem name(String value) {
        return new SdesItem(SdesItemType.NAME, value);
    }

    public static SdesItem email(String value) {
        return new SdesItem(SdesItemType.EMAIL, value);
    }

    public static SdesItem phone(String value) {
        return new SdesItem(SdesItemType.PHONE, value);
    }

    public static SdesItem location(String value) {
        return new SdesItem(SdesItemType.LOCATION, value);
    }

    public static SdesItem note(String value) {
        return new SdesItem(SdesItemType.NOTE, value);
    }
}
