/*
 * Holds four filter fields as plain strings set one by one through setters. Every field starts
 * null, which by the class contract matches any value. Nothing here validates or parses values, so
 * a log level is kept exactly as given.
 */
package com.norvanix.server.commons.rmi.data.impl;

import com.norvanix.server.commons.rmi.data.IConnectionFilter;

/**
 * Fields to match connections against; a null field matches any value.
 */
public class ConnectionFilter implements IConnectionFilter {

    /**
     * Only log level and client version are annotated as interface overrides; app key and session
     * id are reached through this class.
     */
    private String logLevel;
    private String clientVersion;
    private String appKey;
    private String sessionId;

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    @Override
    public String getLogLevel() {
        return logLevel;
    }

    @Override
    public void setLogLevel(String logLevel) {
        this.logLevel = logLevel;
    }

    @Override
    public String getClientVersion() {
        return clientVersion;
    }

    @Override
    public void setClientVersion(String clientVersion) {
        this.clientVersion = clientVersion;
    }
}
