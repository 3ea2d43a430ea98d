/*
 * Session debug request within an IContext: a command string, a file name and a SessionDebugStatus
 * result.
 */
package com.norvanix.server.commons.rmi.data;

import com.norvanix.server.commons.rmi.data.impl.SessionDebugStatus;

public interface ISessionDebugParams extends IContext  {

    public String getCommand();

    public void setCommand(String command);

    public String getFile();

    public void setFile(String file);

    /**
     * Status is the SessionDebugStatus enum rather than a free string.
     */
    public SessionDebugStatus getStatus();

    public void setStatus(SessionDebugStatus status);
}
