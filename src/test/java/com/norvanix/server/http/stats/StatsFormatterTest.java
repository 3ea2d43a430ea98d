package com.norvanix.server.http.stats;

import static org.junit.Assert.assertEquals;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

/**
 * Prometheus text: the group is the metric, the keys below it the name label, nested numbers
 * extend the metric name; text is left out.
 */
public class StatsFormatterTest {

    @Test
    public void rendersGroupsAsLabelledMetrics() {
        // Insertion-ordered maps, because the expected text depends on key order.
        Map<String, Object> quality = new LinkedHashMap<>();
        quality.put("rtt", 12);
        quality.put("lossy", true);
        quality.put("codec", "opus");
        Map<String, Object> hosts = new LinkedHashMap<>();
        hosts.put("node-1", quality);
        Map<String, Object> stats = new LinkedHashMap<>();
        stats.put("cdn connection", hosts);
        stats.put("uptime", 5L);

        // The space in "cdn connection" becomes an underscore, true renders as 1, the text "codec"
        // is left out, and the top-level number has no label.
        assertEquals("cdn_connection_rtt{name=\"node-1\"} 12\n"
                + "cdn_connection_lossy{name=\"node-1\"} 1\n"
                + "uptime 5\n", StatsFormatter.format(stats));
    }
}
