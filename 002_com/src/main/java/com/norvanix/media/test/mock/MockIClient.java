/*
 * Implements IClient while holding only a client id. getClientId returns the id given to the
 * constructor or to the last setClientId call. Every other getter returns null, and the call,
 * disconnect and remaining setter methods do nothing.
 */
package com.norvanix.media.test.mock;

import com.norvanix.server.client.IClient;
import com.norvanix.server.commons.rmi.data.IContext;
import com.norvanix.server.commons.rmi.data.rest_config.RestMethodConfig;

import java.util.Map;

/**
 * Mocks IClient interface
 */
public class MockIClient implements IClient {
    /**
     * The only state; it may be null if the constructor was given null.
     */
    private String id;

    public MockIClient(String id) {
        this.id = id;
    }

    @Override
    public void call(String s, Object... objects) {}

    @Override
    public void binaryCall(byte[] msg) {
    }

    @Override
    public String getClientIp() {
        // Null rather than an empty string, so callers that format or parse the IP get null.
        return null;
    }

    @Override
    public String getPageUrl() {
        return null;
    }

    @Override
    public String getClientId() {
        return id;
    }

    @Override
    public void setClientId(String clientId) {
        this.id = clientId;
    }

    @Override
    public String getInternalUrl() {
        return null;
    }

    @Override
    public void setPageUrl(String s) {

    }

    @Override
    public void disconnect(int i, String s) {

    }

    @Override
    public String getAppKey() {
        return null;
    }

    @Override
    public void setAppKey(String appKey) {

    }

    @Override
    public Map<String, RestMethodConfig> getRestClientConfig() {
        return null;
    }

    @Override
    public void setRestClientConfig(Map<String, RestMethodConfig> map) {

    }

    @Override
    public <T extends IContext> T injectRestContext(T t) {
        return null;
    }
}
