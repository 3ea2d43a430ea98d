package com.norvanix.server.rtmfp.flow.data;

/**
 * Reads the flags of an RTMFP user data fragment.
 */
public final class FlagUtils {

    /** Options follow the header: the fragment opens a flow (its signature). */
    public static final int OPTIONS = 0x80;
    /** Last fragment of the flow. */
    public static final int FINAL = 0x01;

    private FlagUtils() {
    }

    /**
     * @return true when the fragment asks for a flow: it carries the options header
     */
    public static boolean isRequest(byte flags) {
        // Tests only the options bit 0x80 and says nothing about FINAL.
        return (flags & OPTIONS) != 0;
    }

    /**
     * @return true when the fragment ends its flow
     */
    public static boolean isResponse(byte flags) {
        // Tests FINAL alone, so one fragment can both open and end a flow.
        return (flags & FINAL) != 0;
    }
}
