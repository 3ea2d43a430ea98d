/*
 * Carries a fixed client ID for a SipTrunkWCSClient; every other getter returns null and every
 * setter or action does nothing.
 */
package com.norvanix.sip.trunk;

import com.norvanix.server.client.IClient;
import com.norvanix.server.commons.rmi.data.IContext;
import com.norvanix.server.commons.rmi.data.rest_config.RestMethodConfig;

import java.util.Map;

/**
 * IClient implementation used by SipTrunkWCSClient. This class has no real functionality but designed
 * to satisfy IClient needs.
 */
public class SipTrunkClient implements IClient {

    /**
     * Set once by the constructor; setClientId ignores its argument, so this ID never changes
     * after construction.
     */
    private String clientId;

    public SipTrunkClient(String clientId) {
        this.clientId = clientId;
    }

    @Override
    public void call(String s, Object... objects) {
    }

    @Override
    public void binaryCall(byte[] bytes) {
    }

    @Override
    public String getClientIp() {
        // Callers reading IP, page URL, internal URL, app key or REST config get null and must
        // handle it.
        return null;
    }

    @Override
    public String getPageUrl() {
        return null;
    }

    @Override
    public String getClientId() {
        return clientId;
    }

    @Override
    public void setClientId(String s) {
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
    public void setAppKey(String s) {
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
        // Returns null instead of the given context, so callers get nothing injected back.
        return null;
    }

}
