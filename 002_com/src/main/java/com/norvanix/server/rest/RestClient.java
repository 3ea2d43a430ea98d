/*
 * Lets a REST-started call run through the same media handler as socket clients, without a socket
 * of its own. The constructor gets a proxied WCS4HandlerREST and makes a random client id. It
 * forces the Connection's media provider and callback class, keeps its app key, and only then
 * registers itself with the handler through connection(). Call, disconnect and URL methods are
 * empty or return null. Only the client id, app key and REST method config hold state.
 * injectRestContext stamps the app key and client id onto a context.
 */
package com.norvanix.server.rest;

import com.norvanix.server.client.IWSClient;
import com.norvanix.server.client.handler.MediaHandlerProxyCreator;
import com.norvanix.server.client.handler.wcs4.WCS4HandlerREST;
import com.norvanix.server.commons.rmi.data.IContext;
import com.norvanix.server.commons.rmi.data.impl.Connection;
import com.norvanix.server.commons.rmi.data.rest_config.RestMethodConfig;
import com.google.common.collect.Lists;

import java.util.Map;
import java.util.Random;

public class RestClient implements IWSClient {

    private WCS4HandlerREST wcsHandler;
    private String clientId;
    private Map<String, RestMethodConfig> restClientConfig;

    private String appKey;

    public RestClient(Connection connection) {
        // The handler is used only through the object getProxy returns, so every handler call made
        // through this client goes via that proxy.
        this.wcsHandler = MediaHandlerProxyCreator.getProxy(new WCS4HandlerREST(), WCS4HandlerREST.class);
        this.clientId = "127.0.0.1:" + Long.toString(new Random().nextLong());
        connection.setMediaProviders(Lists.newArrayList("Flash"));
        connection.setAppCallbackClass("com.norvanix.server.client.handler.wcs4.WCS4CallbackHandler");
        this.appKey = connection.getAppKey();
        // This runs last, after the connection has been adjusted and the app key copied, because
        // the handler receives this client together with that connection.
        wcsHandler.connection(this, connection);

    }

    public WCS4HandlerREST getWcsHandler() {
        return wcsHandler;
    }

    @Override
    public void call(String s, Object... objects) {
    }

    @Override
    public void binaryCall(byte[] bytes) {
    }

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
        return clientId;
    }

    @Override
    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    @Override
    public String getInternalUrl() {
        return null;
    }

    @Override
    public void setPageUrl(String s) {
    }

    @Override
    public void disconnect(int status, String reason) {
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
        // The same object is returned after both fields are set, so callers can stamp and pass a
        // context in one expression.
        context.setAppKey(getAppKey());
        context.setSessionId(getClientId());
        return context;
    }
}
