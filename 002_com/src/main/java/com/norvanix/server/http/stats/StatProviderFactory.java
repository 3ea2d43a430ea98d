/*
 * Maps the requested format list to a stats collector: an empty or null list gives StatsReport,
 * json wins when both formats are present, and any other list yields null.
 */
package com.norvanix.server.http.stats;

import java.util.List;

/**
 * Return StatProvider according to method  format param (prometheus or json)
 */
public class StatProviderFactory {

    public static StatSource create(List<String> format) {

        StatsCollector statsCollector = null;

        if (format == null || format.isEmpty()) {
            statsCollector = new StatsReport();
        } else if (format.contains(StatKeys.FORMAT_JSON)) {
            statsCollector = new JsonStatProvider();
        } else if (format.contains(StatKeys.FORMAT_PROMETHEUS)) {
            statsCollector = new PublishStreamsStat();
        }
        return statsCollector;
    }
}
