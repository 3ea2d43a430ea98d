package com.norvanix.server.commons.rmi.data.impl;

/**
 * Each mute or unmute type belongs to a category that pairs it with its opposite. data has no
 * category.
 */
public enum StreamEventType {
    /**
     * Generic data
     */
    data(null),

    /**
     * Stream was muted
     */
    audioMuted(StreamEventCategory.audioMute),

    /**
     * Stream was unmuted
     */
    audioUnmuted(StreamEventCategory.audioMute),

    /**
     * Stream was muted
     */
    videoMuted(StreamEventCategory.videoMute),

    /**
     * Stream was unmuted
     */
    videoUnmuted(StreamEventCategory.videoMute);


    private final StreamEventCategory category;

    /**
     * category is null for data, so callers must handle a null category.
     */
    StreamEventType(StreamEventCategory category) {
        this.category = category;
    }

    /**
     * Get event category
     *
     * @return event category or null if no category assigned
     */
    public StreamEventCategory getCategory() {
        return category;
    }
}
