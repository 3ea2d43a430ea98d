/*
 * Carries a client bug report's text, attached file and type as plain strings, alongside the
 * fields inherited from Context. Each getter returns what its setter last stored, or null until it
 * is set.
 */
package com.norvanix.server.commons.rmi.data.impl;

import com.norvanix.server.commons.rmi.data.IBugReportParams;

/**
 * A bug report sent by a client.
 */
public class BugReport extends Context implements IBugReportParams {

    private String text;
    private String file;
    private String type;

    @Override
    public String getText() {
        return text;
    }

    @Override
    public void setText(String text) {
        this.text = text;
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
    public String getType() {
        return type;
    }

    @Override
    public void setType(String type) {
        this.type = type;
    }
}
