/*
 * Flattens a nested stats map into Prometheus text lines. format walks the top-level entries: a
 * map value yields one labelled series per inner key, and any other value yields one unlabelled
 * series. append then recurses: nested maps and collections extend the metric name, and other
 * objects are turned into property maps by Jackson and walked the same way. Only numbers and
 * booleans end as lines. Output order follows the iteration order of the maps passed in.
 */
package com.norvanix.server.http.stats;

import java.util.Collection;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Renders stats in the Prometheus text format. Each top-level key is a metric family; the keys of
 * its map become the "name" label (a stream name, a host), and the numeric fields below them are
 * appended to the metric name. Booleans count as 1 and 0; text values are left out.
 */
public class StatsFormatter {

    /**
     * Used only for convertValue; a configured ObjectMapper can be shared between threads.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static String format(Map<String, ?> stats) {
        StringBuilder out = new StringBuilder();
        for (Map.Entry<String, ?> family : stats.entrySet()) {
            Object value = family.getValue();
            if (value instanceof Map) {
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    // Inner keys become label values as they stand; only the metric part is
                    // sanitized.
                    append(out, sanitize(family.getKey()), String.valueOf(entry.getKey()), entry.getValue());
                }
            } else {
                append(out, sanitize(family.getKey()), null, value);
            }
        }
        return out.toString();
    }

    private static void append(StringBuilder out, String metric, String name, Object value) {
        if (value == null) {
            return;
        }
        if (value instanceof Number) {
            line(out, metric, name, value.toString());
        } else if (value instanceof Boolean) {
            line(out, metric, name, (Boolean) value ? "1" : "0");
        } else if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // Example: family "streams" holding {"s1": {"video": {"fps": 30}}} gives the line
                // streams_video_fps{name="s1"} 30.
                append(out, metric + "_" + sanitize(String.valueOf(entry.getKey())), name, entry.getValue());
            }
        } else if (value instanceof Collection) {
            int i = 0;
            for (Object item : (Collection<?>) value) {
                // Items are numbered from 0 in iteration order, so [5, 7] under metric m gives m_0
                // 5 and m_1 7.
                append(out, metric + "_" + i++, name, item);
            }
        } else if (!(value instanceof CharSequence) && !(value instanceof Enum)) {
            Map<?, ?> fields;
            try {
                fields = MAPPER.convertValue(value, Map.class);
            } catch (IllegalArgumentException e) {
                // A value Jackson cannot turn into a map is skipped, so the rest of the report is
                // still written.
                return;
            }
            append(out, metric, name, fields);
        }
    }

    private static void line(StringBuilder out, String metric, String name, String value) {
        out.append(metric);
        if (name != null) {
            // Backslashes are escaped before quotes, so the backslashes added for quotes are not
            // doubled again.
            out.append("{name=\"").append(name.replace("\\", "\\\\").replace("\"", "\\\"")).append("\"}");
        }
        out.append(' ').append(value).append('\n');
    }

    private static String sanitize(String key) {
        String name = key.replaceAll("[^a-zA-Z0-9_]", "_");
        // A metric name may not start with a digit, so "5xx" becomes "_5xx"; an empty key becomes
        // "_".
        return Character.isDigit(name.isEmpty() ? '0' : name.charAt(0)) ? "_" + name : name;
    }
}
