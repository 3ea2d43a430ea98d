/*
 * Bug report parameters: text, file and type strings, plus the session, application key and node
 * fields inherited from IContext.
 */
package com.norvanix.server.commons.rmi.data;

public interface IBugReportParams extends IContext {
    public String getText();
    public String getFile();
    public String getType();
    public void setText(String text);
    public void setFile(String t);
    public void setType(String t);
}
