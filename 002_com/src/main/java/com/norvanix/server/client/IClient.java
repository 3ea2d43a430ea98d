package com.norvanix.server.client;

import com.norvanix.server.commons.rmi.data.IContext;
import com.norvanix.server.commons.rmi.data.rest_config.RestMethodConfig;

import java.util.Map;

/**
 * Server-side view of one connected client, used to call remote methods and hold per-client
 * settings.
 */
public interface IClient {
    /**
     * Call remote function
     *
     * @param mName    name of remote method
     * @param mParams  list or array of parameters to be passed as a part of remote function call
     */
    void call(String mName, Object... mParams);

    /**
     * Call remote function
     *
     * @param data    name of method + list or array of parameters in binary form
     */
    void binaryCall(byte[] data);

    /**
     * Get client IP address
     *
     * @return client IP address
     */
    String getClientIp();

    /**
     * Get URL to the page the outgoing call came from
     *
     * @return URL to the page
     */
    String getPageUrl();

    /**
     * Return client id associated with client instance
     *
     * @return client id
     */
    String getClientId();

    /**
     * Associate this client with client id
     *
     * @param clientId client id to associate
     */
    void setClientId(String clientId);

    /**
     * Return internal URL of the client
     *
     * @return internal URL
     */
    String getInternalUrl();

    /**
     * Sets the value returned by getPageUrl.
     */
    void setPageUrl(String pageUrl);

    /**
     * Disconnect client
     *
     * @param code   disconnection reason code
     * @param reason disconnection reason
     */
    void disconnect(int code, String reason);

    /**
     * Get app key associated with this client
     *
     * @return app key
     */
    String getAppKey();

    /**
     * Associate client with app key
     *
     * @param appKey app key to associate
     */
    void setAppKey(String appKey);

    /**
     * Get rest callback config of the client
     *
     * @return config
     */
    Map<String, RestMethodConfig> getRestClientConfig();

    /**
     * Set rest callback config of the client
     *
     * @param restClientConfig config
     */
    void setRestClientConfig(Map<String, RestMethodConfig> restClientConfig);

    /**
     * Injects information about rest config and rest client id
     *
     * @param context rest context
     * @param <T> rest context type
     * @return rest context
     */
    <T extends IContext> T injectRestContext(T context);
}
