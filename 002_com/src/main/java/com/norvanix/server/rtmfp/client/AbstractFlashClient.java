/*
 * Holds the identity and application settings that Flash clients share, and fills REST contexts
 * from them. The constructor gives each client a random UUID as client id through setClientId,
 * which keeps the byte id in step with it. injectRestContext then stamps a context with the app
 * key and the context session id. That session id falls back to the client id until one is set.
 * Binary calls and disconnects are only logged here.
 */
package com.norvanix.server.rtmfp.client;

import com.norvanix.server.client.IClient;
import com.norvanix.server.commons.rmi.data.IContext;
import com.norvanix.server.commons.rmi.data.rest_config.RestMethodConfig;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * What every Flash client (RTMFP peer or RTMP connection) holds as an IClient: its id, the
 * application key and page it came with, and the REST config of its application. The REST
 * context of its requests carries the context session id.
 */
public abstract class AbstractFlashClient implements IClient {

    private static final Logger log = LoggerFactory.getLogger(AbstractFlashClient.class);

    /**
     * UTF-8 bytes of the client id; setClientId rewrites it on each change of client id.
     */
    protected byte[] id;
    private String clientId;
    private String contextSessionId;
    private String appKey;
    private String pageUrl;
    private String internalUrl;
    private Map<String, RestMethodConfig> restClientConfig;

    protected AbstractFlashClient() {
        // Going through setClientId instead of the field fills id too, so a new client always has
        // a byte id.
        setClientId(UUID.randomUUID().toString());
    }

    /**
     * @return the session id under which the client's application knows this connection
     */
    public String getContextSessionId() {
        // While no context session id is set, a fresh client reports its random UUID here.
        return contextSessionId != null ? contextSessionId : clientId;
    }

    public void setContextSessionId(String contextSessionId) {
        this.contextSessionId = contextSessionId;
    }

    @Override
    public void binaryCall(byte[] data) {
        // Only logs; the data is dropped and nothing is answered.
        log.warn("Binary call of " + data.length + " bytes is not supported for flash client " + clientId);
    }

    @Override
    public String getPageUrl() {
        return pageUrl;
    }

    @Override
    public void setPageUrl(String pageUrl) {
        this.pageUrl = pageUrl;
    }

    @Override
    public String getClientId() {
        return clientId;
    }

    @Override
    public void setClientId(String clientId) {
        this.clientId = clientId;
        // The byte id follows every new client id, so both always name the same client.
        this.id = clientId.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public String getInternalUrl() {
        return internalUrl;
    }

    public void setInternalUrl(String internalUrl) {
        this.internalUrl = internalUrl;
    }

    @Override
    public void disconnect(int code, String reason) {
        // Only logs; no connection is closed here.
        log.info("Disconnect flash client " + clientId + ", code " + code + ": " + reason);
    }

    @Override
    public String getAppKey() {
        return appKey;
    }

    @Override
    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    @Override
    public Map<String, RestMethodConfig> getRestClientConfig() {
        return restClientConfig;
    }

    @Override
    public void setRestClientConfig(Map<String, RestMethodConfig> restClientConfig) {
        this.restClientConfig = restClientConfig;
    }

    @Override
    public <T extends IContext> T injectRestContext(T context) {
        // The given context is changed in place and returned, so a caller can pass it on in one
        // expression.
        context.setAppKey(getAppKey());
        context.setSessionId(getContextSessionId());
        return context;
    }
}
