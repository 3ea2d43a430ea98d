package com.norvanix.server.rtmfp.report;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Named statistics report: ordered key/value lines. Printed as a titled block, or as CSV where
 * each key gets the report's prefix in the header row.
 */
public class Report {

    private String name;
    private final String prefix;
    /**
     * Insertion ordered, so printed and CSV lines keep the order they were added in. Adding a key
     * again replaces its value in place.
     */
    private final Map<String, String> lines = new LinkedHashMap<>();

    public Report(String name, String prefix) {
        this.name = name;
        this.prefix = prefix;
    }

    public void addLine(String key, String value) {
        lines.put(key, value);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPrefix() {
        return prefix;
    }

    public Map<String, String> getLines() {
        // Returns the live map, not a copy, so changes show in later formatting.
        return lines;
    }

    /**
     * @return the title, then one "key: value" line each
     */
    public static String formatReport(Report report) {
        StringBuilder out = new StringBuilder(report.name);
        for (Map.Entry<String, String> line : report.lines.entrySet()) {
            out.append('\n').append(line.getKey()).append(": ").append(line.getValue());
        }
        return out.toString();
    }

    /**
     * @return one CSV row of all the reports: the prefixed keys when header is set, else the
     * values
     */
    public static String formatValues(List<Report> reports, boolean header) {
        StringBuilder out = new StringBuilder();
        for (Report report : reports) {
            for (Map.Entry<String, String> line : report.lines.entrySet()) {
                // A comma goes before every field except the first across all reports. Header and
                // value rows built from the same list therefore line up.
                if (out.length() > 0) {
                    out.append(',');
                }
                out.append(header ? report.prefix + line.getKey() : line.getValue());
            }
        }
        return out.toString();
    }
}
