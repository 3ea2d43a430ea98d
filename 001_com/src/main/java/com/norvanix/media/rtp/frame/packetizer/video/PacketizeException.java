package com.norvanix.media.rtp.frame.packetizer.video;

/**
 * Thrown when a video frame cannot be brought into the form a packetizer or writer needs.
 */
public class PacketizeException extends Exception {

    /**
     * Checked, so every caller must catch or declare it.
     */
    public PacketizeException(String message) {
        super(message);
    }
}
