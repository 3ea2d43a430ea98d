package com.norvanix.oam.protocol.resource;

import com.norvanix.server.commons.rmi.data.impl.StreamStatus;

import java.io.IOException;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Metrics log flow frame that describes a stream (type STREAM_RESOURCE): which media session it
 * is, its name and status, who provides it and its parent session.
 */
public class StreamResource {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** media session id */
    public String id;
    public String name;
    public StreamStatus status;
    public String provider;
    /** media session id of the parent stream */
    public String parent;
    public String mediaType;

    /**
     * @return the payload of the frame, as JSON
     */
    public byte[] serialize() throws IOException {
        // Public fields become JSON keys by name, so renaming one breaks receivers that read the
        // old key.
        return MAPPER.writeValueAsBytes(this);
    }

    /**
     * @return the resource of a frame payload, or null when it can not be read
     */
    public static Object deserialize(byte[] payload) {
        // Unreadable payloads give null rather than an exception. Callers cast the Object result
        // to StreamResource only after a null check.
        try {
            return MAPPER.readValue(payload, StreamResource.class);
        } catch (IOException e) {
            return null;
        }
    }
}
