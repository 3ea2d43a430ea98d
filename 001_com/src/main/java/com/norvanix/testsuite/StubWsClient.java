/*
 * Implements the websocket client interface with no behaviour, so tests can hand a client object
 * to code such as the participant registry without a real connection. Every getter returns null
 * and every setter, call and disconnect method does nothing, so any code that reads its id,
 * address, app key or REST config gets null.
 */
package com.norvanix.testsuite;

import com.norvanix.server.client.IWSClient;
import com.norvanix.server.commons.rmi.data.IContext;
import com.norvanix.server.commons.rmi.data.rest_config.RestMethodConfig;

import java.util.Map;

public class StubWsClient implements IWSClient {

    @Override
    public String getClientIp() {
        return null;
    }

    @Override
    public String getPageUrl() {
        return null;
    }

    @Override
    public String getClientId() {
        return null;
    }

    @Override
    public void setClientId(String clientId) {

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
    public void call(String s, Object... objects) {

    }

    @Override
    public void binaryCall(byte[] bytes) {

    }

    @Override
    public String getAppKey() {
        return null;
    }

    @Override
    public void setAppKey(String s) {

    }

    @Override
    public Map<String, RestMethodConfig> getRestClientConfig() {
        return null;
    }

    @Override
    public void setRestClientConfig(Map<String, RestMethodConfig> map) {

    }

    /**
     * Returns null rather than the context passed in, so a caller that uses the result gets null.
     */
    @Override
    public <T extends IContext> T injectRestContext(T t) {
        return null;
    }
}
