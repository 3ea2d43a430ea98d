package com.norvanix.server.commons.model;

import java.io.Serializable;

/**
 * An application registered on the server, stored in conf/database.yml by ServerAppService: the
 * key clients connect with, the REST hook url, and the handler and callback classes that serve it.
 */
public class ServerApp implements Serializable {

    /**
     * Kept fixed so that serialized copies stay readable after compatible changes to the fields.
     */
    private static final long serialVersionUID = 1L;

    private String name;
    private String key;
    private String url;
    private String handler;
    private String callback;

    /**
     * Builds an empty app whose fields are all null until the setters fill them.
     */
    public ServerApp() {
    }

    /**
     * Takes the fields in their declared order and stores each one as given, nulls included,
     * without checks.
     */
    public ServerApp(String name, String key, String url, String handler, String callback) {
        this.name = name;
        this.key = key;
        this.url = url;
        this.handler = handler;
        this.callback = callback;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getHandler() {
        return handler;
    }

    public void setHandler(String handler) {
        this.handler = handler;
    }

    public String getCallback() {
        return callback;
    }

    public void setCallback(String callback) {
        this.callback = callback;
    }
}
