package com.norvanix.server.commons.rmi.data.impl;

import java.io.Serializable;
import java.util.Map;

/**
 * Data that the REST API sends to the subscribers of a published stream.
 */
public class RestStreamEvent implements Serializable {

    /**
     * Kept fixed so serialized events stay readable after compatible changes.
     */
    private static final long serialVersionUID = 1L;

    private String streamName;
    /**
     * Kept as given, not copied; the event only serializes if every key and value in it is
     * serializable.
     */
    private Map<String, Object> payload;

    public String getStreamName() {
        return streamName;
    }

    public void setStreamName(String streamName) {
        this.streamName = streamName;
    }

    public Map<String, Object> getPayload() {
        return payload;
    }

    public void setPayload(Map<String, Object> payload) {
        this.payload = payload;
    }
}
