/*
 * Holds a recording report string within an IContext.
 */
package com.norvanix.server.commons.rmi.data;

public interface IRecordReportParams extends IContext {

    public String getReport();

    public void setReport(String report);

}
