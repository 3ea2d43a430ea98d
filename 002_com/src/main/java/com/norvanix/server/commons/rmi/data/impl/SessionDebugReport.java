/*
 * Carries a debug command, a file name and a SessionDebugStatus for one session, on top of
 * Context. Each accessor reads or writes its field with no checks, and every field starts null
 * until set.
 */
package com.norvanix.server.commons.rmi.data.impl;

import com.norvanix.server.commons.rmi.data.ISessionDebugParams;

/**
 * Debug state of a client session.
 */
public class SessionDebugReport extends Context implements ISessionDebugParams {

    private String command;
    private String file;
    private SessionDebugStatus status;

    @Override
    public String getCommand() {
        return command;
    }

    @Override
    public void setCommand(String command) {
        this.command = command;
    }

    @Override
    public String getFile() {
        return file;
    }

    @Override
    public void setFile(String file) {
        this.file = file;
    }

    @Override
    public SessionDebugStatus getStatus() {
        return status;
    }

    @Override
    public void setStatus(SessionDebugStatus status) {
        this.status = status;
    }
}
