/*
 * Kinds of event a Message carries. Each Message subclass in this package fixes one in its
 * constructor.
 */
package com.norvanix.rtsp.message;

public enum EventType {
    JOINED,
    LEFT,
    EVICTED,
    ADD_TRACKS,
    REMOVE_TRACKS,
    TRACK_QUALITY_STATE,
    MESSAGE
}
