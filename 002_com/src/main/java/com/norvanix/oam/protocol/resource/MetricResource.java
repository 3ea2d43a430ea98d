package com.norvanix.oam.protocol.resource;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Metrics log flow frame with a metric sample (type METRIC_RESOURCE); seq repeats the sequence
 * number of the frame header, so a receiver can tell which frames carried metrics.
 */
public class MetricResource {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Shared by every caller in the process. The first call returns 1, and the count starts again
     * when the process restarts.
     */
    private static final AtomicLong SEQ = new AtomicLong();

    public long seq;

    /** The media session the metrics belong to. */
    public String id;

    /** The class name of the statistic that sends them. */
    public String clazz;

    /** @return the next sequence number, one per resource made in this process */
    public static long getNextSeq() {
        return SEQ.incrementAndGet();
    }

    /**
     * @return the payload of the frame, as JSON
     */
    public byte[] serialize() throws IOException {
        return MAPPER.writeValueAsBytes(this);
    }

    /**
     * @return the resource of a frame payload, or null when it can not be read
     */
    public static Object deserialize(byte[] payload) {
        // Malformed or truncated JSON gives null rather than an exception, so callers check for
        // null before casting the Object result.
        try {
            return MAPPER.readValue(payload, MetricResource.class);
        } catch (IOException e) {
            return null;
        }
    }
}
