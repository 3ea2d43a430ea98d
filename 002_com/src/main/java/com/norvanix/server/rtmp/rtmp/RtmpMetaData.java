package com.norvanix.server.rtmp.rtmp;

import java.util.Collections;
import java.util.Map;

/**
 * Properties a remote RTMP server returned in the information object of its connect result
 * (fmsVer, capabilities, ...).
 */
public class RtmpMetaData {

    private final Map<String, Object> properties;

    public RtmpMetaData(Map<String, Object> properties) {
        // A null map becomes an empty read-only map, so get returns null instead of throwing.
        this.properties = properties == null ? Collections.emptyMap() : properties;
    }

    public Object get(String name) {
        return properties.get(name);
    }

    /**
     * Returns the map held, not a copy.
     */
    public Map<String, Object> getProperties() {
        return properties;
    }

    @Override
    public String toString() {
        return properties.toString();
    }
}
