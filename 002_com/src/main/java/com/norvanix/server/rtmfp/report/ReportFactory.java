package com.norvanix.server.rtmfp.report;

/**
 * Source of a statistics report.
 */
public interface ReportFactory {

    /**
     * The prefix goes in front of each key in the CSV header row, as in listener1_audio_.
     */
    Report createReport(String name, String prefix);
}
