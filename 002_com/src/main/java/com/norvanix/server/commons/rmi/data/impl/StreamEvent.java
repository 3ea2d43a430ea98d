/*
 * Data object for one event on a media session: the session id, a StreamEventType and an optional
 * map of extra values, along with inherited Context fields.
 */
package com.norvanix.server.commons.rmi.data.impl;

import com.norvanix.server.commons.rmi.data.IStreamEventParams;
import com.google.common.base.Joiner;

import java.util.Map;

/**
 * Base implementation for StreamEvent data object
 */
public class StreamEvent extends Context implements IStreamEventParams {

    private String mediaSessionId;

    private StreamEventType type;

    private Map<String, Object> payload;

    public String getMediaSessionId() {
        return mediaSessionId;
    }

    public void setMediaSessionId(String mediaSessionId) {
        this.mediaSessionId = mediaSessionId;
    }

    public StreamEventType getType() {
        return type;
    }

    public void setType(StreamEventType eventType) {
        this.type = eventType;
    }

    public Map<String, Object> getPayload() {
        return payload;
    }

    public void setPayload(Map<String, Object> payload) {
        this.payload = payload;
    }

    /**
     * Builds a new event from the three own fields without calling super.clone, so Context fields
     * are not copied here. The payload map is shared rather than copied, so a change made through
     * either event's map is seen by both.
     */
    @Override
    public StreamEvent clone() {
        StreamEvent newEvent = new StreamEvent();
        newEvent.setMediaSessionId(mediaSessionId);
        newEvent.setType(type);
        newEvent.setPayload(payload);
        return newEvent;
    }

    /**
     * Joins the payload as key=value pairs separated by commas, in map iteration order, so {a=1,
     * b=2} prints 'a=1,b=2'. A null map prints null, and Guava's Joiner throws
     * NullPointerException on a null key or value.
     */
    @Override
    public String toString() {
        return "StreamEvent{" +
                "mediaSessionId='" + mediaSessionId + '\'' +
                ", type=" + type +
                ", payload='" + (payload != null ? Joiner.on(",").withKeyValueSeparator("=").join(payload) : null) + '\'' +
                "} " + super.toString();
    }

}
