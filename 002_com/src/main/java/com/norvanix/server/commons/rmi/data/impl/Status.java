/*
 * Holds the outcome of one request: a status string with free-text info, a raw SIP message text,
 * the API method the result answers, and an id. All fields are plain strings on top of Context,
 * null until set. Nothing here checks that status holds a known value or that id and apiMethod
 * match a real request.
 */
package com.norvanix.server.commons.rmi.data.impl;

import com.norvanix.server.commons.rmi.data.IStatusParams;

/**
 * Result of a client request as reported back to the client and to the REST hook.
 */
public class Status extends Context implements IStatusParams {

    private String status;
    private String info;
    private String sipMessageRaw;
    private String apiMethod;
    private String id;

    @Override
    public String getStatus() {
        return status;
    }

    @Override
    public void setStatus(String status) {
        this.status = status;
    }

    @Override
    public String getInfo() {
        return info;
    }

    @Override
    public void setInfo(String info) {
        this.info = info;
    }

    @Override
    public String getSipMessageRaw() {
        return sipMessageRaw;
    }

    @Override
    public void setSipMessageRaw(String sipMessageRaw) {
        this.sipMessageRaw = sipMessageRaw;
    }

    @Override
    public String getApiMethod() {
        return apiMethod;
    }

    @Override
    public void setApiMethod(String apiMethod) {
        this.apiMethod = apiMethod;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }
}
