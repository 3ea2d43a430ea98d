/*
 * Process-wide singleton around one Jackson ObjectMapper, configured so that null fields are left
 * out of written JSON.
 */
package com.norvanix.cdn.transport;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts objects to and from JSON strings
 */
public class JSONWrapper {
    private static final Logger log = LoggerFactory.getLogger(JSONWrapper.class);
    private static final JSONWrapper jsonDataWrapper = new JSONWrapper();
    private final ObjectMapper objectMapper = new ObjectMapper();

    public static JSONWrapper getInstance() {
        return jsonDataWrapper;
    }

    private JSONWrapper() {
        // Applies to every unWrap call, since the mapper is shared.
        this.objectMapper.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
    }


    /**
     * Parses JSON into the given type; on any parse failure it logs and returns null, so callers
     * must check the result.
     */
    public <T> T wrap(String jsonString, Class<T> valueType) {
        T object = null;

        try {
            object = objectMapper.readValue(jsonString, valueType);
        } catch (Exception e) {
            e.printStackTrace();
            log.error(e.getMessage(), e);
        }
        return object;
    }

    /**
     * Serialises to JSON, returning an empty string after logging if writing fails.
     */
    public <T> String unWrap(T object) {
        try {
            return objectMapper.writeValueAsString(object);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return "";
        }
    }
}
