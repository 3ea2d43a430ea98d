package com.norvanix.stats.attribute;

/**
 * List of available stat fields
 *
 */
public enum StatField {

    /**
     * Session id
     */
    sessionId,
    /**
     * Date
     */
    date,
    /**
     * Media provider
     */
    mediaProvider,
    /**
     * Name
     */
    name,
    /**
     * Media session id
     */
    mediaSessionId,
    /**
     * Duration
     */
    duration,
    /**
     * Status
     */
    status,
    /**
     * Additional info
     */
    info,
    /**
     * Type
     */
    type,
    /**
     * Number of subscribers
     */
    subscribers,
    /**
     * Audio lost packets
     */
    audioLost,
    /**
     * Audio rate
     */
    audioRate,
    /**
     * Audio codec
     */
    audioCodec,
    /**
     * Video width
     */
    videoWidth,
    /**
     * Video height
     */
    videoHeight,
    /**
     * PLI
     */
    videoPLI,
    /**
     * Nack
     */
    videoNack,
    /**
     * Video rate
     */
    videoRate,
    /**
     * Video frame rate
     */
    videoFPS,
    /**
     * Number of B frames
     */
    videoBframes,
    /**
     * Video codec
     */
    videoCodec,
    /**
     * Peer SDP
     */
    sdp;

    /**
     * Attribute types on the wire are these ordinals, so constants must only be appended, never
     * reordered or removed. Out-of-range input, such as -1 or 22, returns null rather than
     * throwing.
     */
    public static StatField fromOrdinal(int ordinal) {
        if (ordinal >= 0 && values().length > ordinal) {
            return values()[ordinal];
        } else {
            return null;
        }
    }
}
