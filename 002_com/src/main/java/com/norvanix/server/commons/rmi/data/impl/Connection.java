/*
 * Holds the parameters of one client connection as a mutable bean: SIP account and registration
 * settings, video size, switches for DTLS, WebSocket tunnelling and binary encoding, application
 * class names, an auth token, a status string, REST method settings keyed by name, and client
 * version and logging details. It extends Context, so node id, app key, session id and the
 * free-form custom map travel with it and appear in its toString. The accessors only store and
 * return values, with no checks. matchesFilter is the one method that reads fields to decide
 * something, comparing the inherited app key and session id and the client version against a
 * ConnectionFilter.
 */
package com.norvanix.server.commons.rmi.data.impl;

import com.norvanix.server.commons.rmi.data.IConnectionParams;
import com.norvanix.server.commons.rmi.data.rest_config.RestMethodConfig;

import java.util.List;
import java.util.Map;

public class Connection extends Context implements IConnectionParams {

    /**
     * Boxed Boolean, so null means no value was given; any caller that unboxes it has to allow for
     * that.
     */
    private Boolean sipRegisterRequired;
    private String sipLogin;
    private String sipAuthenticationName;
    private String sipPassword;
    private String sipVisibleName;
    private String sipDomain;
    private String sipOutboundProxy;
    /**
     * Boxed like the other numeric fields, so an absent port stays null rather than becoming 0.
     */
    private Integer sipPort;
    private String sipContactParams;
    private Integer width;
    private Integer height;
    /**
     * This field and the five after it are package-private rather than private, so other classes
     * in this package can read and write them directly, bypassing the accessors.
     */
    String supportedResolutions;
    /**
     * Unlike the tunnel and encoding switches below, useDTLS has no initializer and starts as
     * null.
     */
    Boolean useDTLS;
    /**
     * Starts as false, so a connection that never sets it reports tunnelling off instead of null.
     */
    Boolean useWsTunnel = false;
    Boolean useWsTunnelPacketization2 = false;
    /**
     * Starts at 1 and is changed only through setMsePacketizationVersion at the end of the class.
     */
    Integer msePacketizationVersion = 1;
    Boolean useBase64BinaryEncoding = false;
    private List<String> mediaProviders;
    private String appMainClass;
    private String appCallbackClass;
    private String authToken;
    private String status;
    /**
     * REST method configurations keyed by name; the map reference is stored and returned exactly
     * as given, so changes made through it by a caller show up here.
     */
    private Map<String, RestMethodConfig> restClientConfig;
    private String clientVersion;
    private String clientOSVersion;
    private String clientBrowserVersion;
    private String logLevel;
    private boolean forceLogger;
    /**
     * Primitive, so it starts as false and can never be null, unlike the boxed switches above.
     */
    private boolean keepAlive;

    @Override
    public Boolean getSipRegisterRequired() {
        return sipRegisterRequired;
    }

    @Override
    public void setSipRegisterRequired(Boolean sipRegisterRequired) {
        this.sipRegisterRequired = sipRegisterRequired;
    }

    @Override
    public String getSipLogin() {
        return sipLogin;
    }

    @Override
    public void setSipLogin(String sipLogin) {
        this.sipLogin = sipLogin;
    }

    @Override
    public String getSipAuthenticationName() {
        return sipAuthenticationName;
    }

    @Override
    public void setSipAuthenticationName(String sipAuthenticationName) {
        this.sipAuthenticationName = sipAuthenticationName;
    }

    @Override
    public String getSipPassword() {
        return sipPassword;
    }

    @Override
    public void setSipPassword(String sipPassword) {
        this.sipPassword = sipPassword;
    }

    @Override
    public String getSipVisibleName() {
        return sipVisibleName;
    }

    @Override
    public void setSipVisibleName(String sipVisibleName) {
        this.sipVisibleName = sipVisibleName;
    }

    @Override
    public String getSipDomain() {
        return sipDomain;
    }

    @Override
    public void setSipDomain(String sipDomain) {
        this.sipDomain = sipDomain;
    }

    @Override
    public String getSipOutboundProxy() {
        return sipOutboundProxy;
    }

    @Override
    public void setSipOutboundProxy(String sipOutboundProxy) {
        this.sipOutboundProxy = sipOutboundProxy;
    }

    @Override
    public Integer getSipPort() {
        return sipPort;
    }

    @Override
    public void setSipPort(Integer sipPort) {
        this.sipPort = sipPort;
    }

    @Override
    public String getSipContactParams() {
        return sipContactParams;
    }

    @Override
    public void setSipContactParams(String sipContactParams) {
        this.sipContactParams = sipContactParams;
    }

    @Override
    public Integer getWidth() {
        return width;
    }

    @Override
    public void setWidth(Integer width) {
        this.width = width;
    }

    @Override
    public Integer getHeight() {
        return height;
    }

    @Override
    public void setHeight(Integer height) {
        this.height = height;
    }

    @Override
    public String getSupportedResolutions() {
        return supportedResolutions;
    }

    @Override
    public void setSupportedResolutions(String supportedResolutions) {
        this.supportedResolutions = supportedResolutions;
    }

    @Override
    public Boolean getUseDTLS() {
        return useDTLS;
    }

    @Override
    public void setUseDTLS(Boolean useDTLS) {
        this.useDTLS = useDTLS;
    }

    public List<String> getMediaProviders() {
        return mediaProviders;
    }

    public void setMediaProviders(List<String> mediaProviders) {
        this.mediaProviders = mediaProviders;
    }

    @Override
    public String getAppMainClass() {
        return appMainClass;
    }

    @Override
    public void setAppMainClass(String appMainClass) {
        this.appMainClass = appMainClass;
    }

    @Override
    public String getAppCallbackClass() {
        return appCallbackClass;
    }

    @Override
    public void setAppCallbackClass(String appCallbackClass) {
        this.appCallbackClass = appCallbackClass;
    }

    @Override
    public String getAuthToken() {
        return authToken;
    }

    @Override
    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    @Override
    public String getStatus() {
        return status;
    }

    @Override
    public void setStatus(String status) {
        this.status = status;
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
    public Boolean getUseWsTunnel() {
        return useWsTunnel;
    }

    @Override
    public void setUseWsTunnel(Boolean useWsTunnel) {
        this.useWsTunnel = useWsTunnel;
    }

    @Override
    public Boolean getUseWsTunnelPacketization2() {
        return useWsTunnelPacketization2;
    }

    @Override
    public void setUseWsTunnelPacketization2(Boolean useWsTunnelPacketization2) {
        this.useWsTunnelPacketization2 = useWsTunnelPacketization2;
    }

    @Override
    public Boolean getUseBase64BinaryEncoding() {
        return useBase64BinaryEncoding;
    }

    @Override
    public void setUseBase64BinaryEncoding(Boolean useBase64BinaryEncoding) {
        this.useBase64BinaryEncoding = useBase64BinaryEncoding;
    }

    /**
     * clientVersion is one of the three values matchesFilter compares against a filter; the OS and
     * browser versions are not compared.
     */
    public String getClientVersion() {
        return clientVersion;
    }

    public void setClientVersion(String clientVersion) {
        this.clientVersion = clientVersion;
    }

    /**
     * Checks if object matches filter conditions
     *
     * @param filter
     * @return <tt>true</tt> object matches all filter fields, null fields ignored
     */
    public boolean matchesFilter(ConnectionFilter filter) {
        // A null filter sets no conditions, so every connection matches it.
        if (filter == null) {
            return true;
        }

        // For example, a filter with appKey "a" and the other two fields null matches any
        // connection whose app key is "a", whatever its session; adding sessionId "s1" also
        // requires the session id to be "s1". equals is called on the filter's value, so a null
        // value on the connection side simply fails to match.
        return (filter.getAppKey() == null
                || filter.getAppKey().equals(getAppKey()))
                && (filter.getClientVersion() == null
                || filter.getClientVersion().equals(getClientVersion()))
                && (filter.getSessionId() == null
                || filter.getSessionId().equals(getSessionId()));
    }

    @Override
    public String toString() {
        // Prints the Connection fields inside braces, then appends Context's own rendering right
        // after the closing brace, so the output reads Connection{...}Context{...}.
        return "Connection{" +
                "sipRegisterRequired=" + sipRegisterRequired +
                ", sipLogin='" + sipLogin + '\'' +
                ", sipAuthenticationName='" + sipAuthenticationName + '\'' +
                ", sipPassword='" + sipPassword + '\'' +
                ", sipVisibleName='" + sipVisibleName + '\'' +
                ", sipDomain='" + sipDomain + '\'' +
                ", sipOutboundProxy='" + sipOutboundProxy + '\'' +
                ", sipPort=" + sipPort +
                ", sipContactParams='" + sipContactParams + '\'' +
                ", width=" + width +
                ", height=" + height +
                ", supportedResolutions='" + supportedResolutions + '\'' +
                ", useDTLS=" + useDTLS +
                ", mediaProviders=" + mediaProviders +
                ", appMainClass='" + appMainClass + '\'' +
                ", authToken='" + authToken + '\'' +
                ", status='" + status + '\'' +
                ", restClientConfig=" + restClientConfig +
                ", clientVersion=" + clientVersion +
                ", keepAlive=" + keepAlive +
                '}' + super.toString();
    }

    public String getClientOSVersion() {
        return clientOSVersion;
    }

    public void setClientOSVersion(String clientOSVersion) {
        this.clientOSVersion = clientOSVersion;
    }

    public String getClientBrowserVersion() {
        return clientBrowserVersion;
    }

    public void setClientBrowserVersion(String clientBrowserVersion) {
        this.clientBrowserVersion = clientBrowserVersion;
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
    public boolean isKeepAlive() { return keepAlive; }

    @Override
    public void setKeepAlive(boolean keepAlive) { this.keepAlive = keepAlive; }


    public Integer getMsePacketizationVersion() { return msePacketizationVersion; }

    public void setMsePacketizationVersion(Integer msePacketizationVersion) { this.msePacketizationVersion = msePacketizationVersion; }
}
