package com.norvanix.server.commons.rmi.data;

import com.norvanix.server.commons.rmi.data.rest_config.RestMethodConfig;

import java.util.Map;

/**
 * Connection setup values; most are boxed, so null marks an option the client did not send.
 */
public interface IConnectionParams extends IContext {
    /**
     * Boxed, so null is distinct from an explicit false.
     */
    public Boolean getSipRegisterRequired();

    public void setSipRegisterRequired(Boolean sipRegisterRequired);

    public String getSipLogin();

    public void setSipLogin(String sipLogin);

    public String getSipAuthenticationName();

    /**
     * Auth name, if server must send authenticate header in response to invite
     *
     * @param sipAuthenticationName
     */
    public void setSipAuthenticationName(String sipAuthenticationName);

    /**
     * Stored as a plain String; it is part of a Serializable context, so it goes wherever the
     * context is serialized.
     */
    public String getSipPassword();

    public void setSipPassword(String sipPassword);

    public String getSipVisibleName();

    public void setSipVisibleName(String sipVisibleName);

    public String getSipDomain();

    public void setSipDomain(String sipDomain);

    public String getSipOutboundProxy();

    public void setSipOutboundProxy(String sipOutboundProxy);

    /**
     * Boxed Integer; null means no port was given.
     */
    public Integer getSipPort();

    public void setSipPort(Integer sipPort);

    public String getSipContactParams();

    public void setSipContactParams(String sipContactParams);

    public Integer getWidth();

    public void setWidth(Integer width);

    public Integer getHeight();

    public void setHeight(Integer height);

    /**
     * List of video resolutions to request or publish with enforceVideoResolution option
     * @return
     */
    public String getSupportedResolutions();

    /**
     * List of video resolutions to request or publish with enforceVideoResolution option
     * @param supportedResolutions
     */
    public void setSupportedResolutions(String supportedResolutions);

    public Boolean getUseDTLS();

    public void setUseDTLS(Boolean useDTLS);

    public String getAppMainClass();

    public void setAppMainClass(String appMainClass);

    public String getAppCallbackClass();

    public void setAppCallbackClass(String appCallbackClass);

    /**
     * Part of a Serializable context, so the token is included wherever the context is serialized.
     */
    public String getAuthToken();

    public void setAuthToken(String authToken);

    public String getStatus();

    public void setStatus(String status);

    /**
     * Keyed by REST method name, each entry holding that method's client configuration.
     */
    public Map<String, RestMethodConfig> getRestClientConfig();

    public void setRestClientConfig(Map<String, RestMethodConfig> restClientConfig);

    public Boolean getUseWsTunnel();

    public void setUseWsTunnel(Boolean useWsTunnel);

    /**
     * Only meaningful together with the WS tunnel flag above.
     */
    public Boolean getUseWsTunnelPacketization2();

    public void setUseWsTunnelPacketization2(Boolean useWsTunnelPacketization2);

    /**
     * Binary data is sent as Base64 text when set.
     */
    public Boolean getUseBase64BinaryEncoding();

    public void setUseBase64BinaryEncoding(Boolean useBase64BinaryEncoding);

    /**
     * per connection log level
     *
     * @return log level
     */
    public String getLogLevel();

    /**
     * per connection log level
     *
     * @param level
     */
    public void setLogLevel(String level);

    /**
     * keep alive option - if enabled, new connection is not created after disconnect,
     * connection renews after reconnect instead
     *
     * @return - true if connection keep alive is enabled
     */
    public boolean isKeepAlive();
    /**
     * keep alive option - if enabled, new connection is not created after disconnect,
     * connection renews after reconnect instead
     *
     * @param val - keep alive
     */
    public void setKeepAlive(boolean val) ;
}
