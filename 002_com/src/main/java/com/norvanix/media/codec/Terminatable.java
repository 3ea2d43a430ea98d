package com.norvanix.media.codec;

/**
 * Something that holds native state and can be shut down from a separate thread once it is no
 * longer fed: codecs and transcoders. CodecTerminator waits on the new-packet flag, then calls
 * terminate().
 */
public interface Terminatable {

    long getId();

    /**
     * Must come before terminate().
     */
    void close();

    /**
     * Releases the native state; called once, after close().
     */
    void terminate();

    /**
     * True when data went through since the flag was last reset.
     */
    boolean gotNewPacketFlag();

    /**
     * Starts a new window, so the next gotNewPacketFlag() reports only later traffic.
     */
    void resetGotNewPacketFlag();
}
