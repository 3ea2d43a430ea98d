package com.norvanix.sdk.rtmp;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Checks the values of norvanix.properties that the plug-in parses: the media port range must be
 * two port numbers with from below to, and the switches must read true or false. A key that is
 * absent is not an error here.
 */
public class ConfigValidator {

    private static final String[] BOOLEAN_KEYS = {"video_enabled", "work_around", "use_alaw_ulaw_speex_switch",
            "enable_context_logs", "speex_g711_speex_transcoding", "rtp_activity_detecting", "in_jitter_buffer_enabled"};

    private final Properties props;

    public ConfigValidator(Properties props) {
        this.props = props;
    }

    /**
     * Collects every problem instead of stopping at the first; an empty list means valid. Example:
     * from=5000, to=5000 gives one error.
     */
    public List<String> validateProperties() {
        List<String> errors = new ArrayList<String>();
        Integer from = port("media_port_from", errors);
        Integer to = port("media_port_to", errors);
        // Order is checked only when both ports parsed and are in range; equal values are
        // rejected.
        if (from != null && to != null && from >= to) {
            errors.add("media_port_from (" + from + ") must be less than media_port_to (" + to + ")");
        }
        for (String key : BOOLEAN_KEYS) {
            String value = props.getProperty(key);
            // Case and surrounding spaces are ignored, so " TRUE " passes.
            if (value != null && !"true".equalsIgnoreCase(value.trim()) && !"false".equalsIgnoreCase(value.trim())) {
                errors.add(key + " must be true or false, not '" + value + "'");
            }
        }
        return errors;
    }

    private Integer port(String key, List<String> errors) {
        String value = props.getProperty(key);
        // An absent key adds no error and skips the order check.
        if (value == null) {
            return null;
        }
        try {
            int port = Integer.parseInt(value.trim());
            // Port 0 is rejected, as is anything above 65535.
            if (port < 1 || port > 65535) {
                errors.add(key + " must be a port number, not " + port);
                return null;
            }
            return port;
        } catch (NumberFormatException e) {
            errors.add(key + " must be a number, not '" + value + "'");
            return null;
        }
    }
}
