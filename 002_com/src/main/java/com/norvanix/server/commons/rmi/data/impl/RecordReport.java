/*
 * Adds one report string to the inherited Context fields and implements IRecordReportParams.
 */
package com.norvanix.server.commons.rmi.data.impl;

import com.norvanix.server.commons.rmi.data.IRecordReportParams;

public class RecordReport extends Context implements IRecordReportParams {

    private String report;

    @Override
    public String getReport() {
        return report;
    }

    @Override
    public void setReport(String report) {
        this.report = report;
    }

    /**
     * Prints the report in quotes, then appends whatever Context's toString returns.
     */
    @Override
    public String toString() {
        return "RecordReport{" +
                "report='" + report + '\'' +
                '}' + super.toString();
    }
}
