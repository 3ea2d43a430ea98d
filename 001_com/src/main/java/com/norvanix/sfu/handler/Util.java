/*
 * Builds an SDK client for one connection by copying frame size, auth token, client versions and
 * custom settings from the Connection into a ClientConfig and MediaConfig. When SIP login,
 * password and domain are all given, it fills in SIP fields with fallbacks and constructs a
 * MainWCSClient; otherwise it uses a random login plus transport flags and constructs a
 * MediaWCSClient. If construction fails, the client is disconnected and null is returned. If it
 * succeeds, the log level and media providers are applied and the client is registered in the
 * shared WCSClients registry.
 */
package com.norvanix.sfu.handler;

import com.norvanix.sdk.client.ClientConfig;
import com.norvanix.sdk.client.MediaConfig;
import com.norvanix.sdk.client.WCSClient;
import com.norvanix.sdk.client.exception.WCSClientInitializationException;
import com.norvanix.server.client.IClient;
import com.norvanix.server.client.MainWCSClient;
import com.norvanix.server.client.MediaWCSClient;
import com.norvanix.server.client.WCSClients;
import com.norvanix.server.commons.rmi.data.impl.Connection;
import com.norvanix.server.remote.rtmpagent.RtmpAgent;
import com.norvanix.server.remote.rtsp.RtspAgent;
import com.google.common.base.Strings;

import java.math.BigInteger;
import java.util.Date;
import java.util.Random;

import org.apache.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Util {

    private final static Logger log = LoggerFactory.getLogger(Util.class);

    /**
     * Create new wcsClient.
     *
     * @param client - IClient
     * @param c - Connection
     * @param authToken - string
     * @return wcsClient
     */
    public static WCSClient createNewWCSClient(IClient client, Connection c, String authToken) {
        // Stays null if either constructor throws, which triggers the disconnect further down.
        WCSClient wcsClient = null;
        // A missing width or height becomes 0, so the supported resolution string is then "0x0"; a
        // 640 by 480 connection gives "640x480".
        int width = 0;
        if (c.getWidth() != null) {
            width = c.getWidth();
        }
        int height = 0;
        if (c.getHeight() != null) {
            height = c.getHeight();
        }
        String internalUrl = client.getInternalUrl();

        ClientConfig clientConfig = new ClientConfig();
        MediaConfig mediaConfig = new MediaConfig();
        mediaConfig.setWidth(width);
        mediaConfig.setHeight(height);
        mediaConfig.setSupportedResolutions(width + "x" + height);
        mediaConfig.setUseDTLS(true);
        mediaConfig.setClientConfig(clientConfig);
        clientConfig.setCustomConfig(c.getCustom());
        clientConfig.setAuthToken(authToken);

        clientConfig.setClientVersion(c.getClientVersion());
        clientConfig.setClientOSVersion(c.getClientOSVersion());
        clientConfig.setClientBrowserVersion(c.getClientBrowserVersion());
        clientConfig.setKeepAlive(c.isKeepAlive());

        // Login and domain must be non-empty, but the password only has to be non-null, so an
        // empty password still selects the SIP path.
        boolean sipCallConnection = !Strings.isNullOrEmpty(c.getSipLogin())
                && c.getSipPassword() != null
                && !Strings.isNullOrEmpty(c.getSipDomain());

        if (sipCallConnection) {
            clientConfig.setLogin(c.getSipLogin());
            // Authentication name, outbound proxy and visible name each fall back to another SIP
            // value when null or empty. The port defaults to 5060 and registration defaults to
            // required.
            String authName = c.getSipAuthenticationName();
            if (Strings.isNullOrEmpty(authName)) {
                authName = c.getSipLogin();
            }
            clientConfig.setAuthenticationName(authName);
            clientConfig.setPassword(c.getSipPassword());
            clientConfig.setDomain(c.getSipDomain());
            String outboundProxy = c.getSipOutboundProxy();
            if (Strings.isNullOrEmpty(outboundProxy)) {
                outboundProxy = c.getSipDomain();
            }
            clientConfig.setOutboundProxy(outboundProxy);
            Integer sipPort = c.getSipPort();
            if (sipPort == null) {
                sipPort = 5060;
            }
            clientConfig.setPort(sipPort);
            // qValue is read from the connection's custom settings, with null as the default when
            // it is absent.
            clientConfig.setQValue(c.getCustomAsString("qValue", null));
            clientConfig.setContactParams(c.getSipContactParams());
            String visibleName = c.getSipVisibleName();
            if (Strings.isNullOrEmpty(visibleName)) {
                visibleName = c.getSipLogin();
            }
            clientConfig.setVisibleName(visibleName);
            Boolean sipRegReq = c.getSipRegisterRequired();
            if (sipRegReq == null) {
                sipRegReq = true;
            }
            clientConfig.setRegRequired(sipRegReq);

            clientConfig.setSwfUrl(internalUrl);
            clientConfig.setAuthDate(new Date());

            try {
                wcsClient = new MainWCSClient(clientConfig, mediaConfig, client, c.getAppCallbackClass());
            } catch (WCSClientInitializationException e) {
                log.error("Failed to initialize client "+e.getMessage());
            }
        } else {
            // 130 random bits written in base 32 give a login of at most 26 characters, since each
            // digit carries 5 bits.
            BigInteger bigInt = new BigInteger(130, new Random());
            String login = bigInt.toString(32);

            // Records whether the caller is an RTSP or RTMP agent, so the config reflects which
            // kind of client it serves.
            clientConfig.setRtspMedia(client instanceof RtspAgent);
            clientConfig.setRtmpAgent(client instanceof RtmpAgent);
            clientConfig.setWsTunnel(c.getUseWsTunnel());
            clientConfig.setUseBase64BinaryEncoding(c.getUseBase64BinaryEncoding());
            clientConfig.setWsTunnelPacketization2(c.getUseWsTunnelPacketization2());
            clientConfig.setMsePacketizationVersion(c.getMsePacketizationVersion());

            clientConfig.setLogin(login);
            clientConfig.setRegRequired(false);
            clientConfig.setSwfUrl(internalUrl);
            clientConfig.setAuthDate(new Date());
            if (log.isDebugEnabled()) {
                log.debug(clientConfig.toString());
            }

            try {
                wcsClient = new MediaWCSClient(clientConfig, mediaConfig, client, c.getAppCallbackClass());
            } catch (WCSClientInitializationException e) {
                log.error("Failed to initialize client "+e.getMessage());
            }
        }
        // Callers must handle a null result, and by that point the client connection has already
        // been closed.
        if (wcsClient == null) {
            client.disconnect(1000, "Failed to create appCallbackClass");
            return null;
        }

        if (!Strings.isNullOrEmpty(c.getLogLevel())) {
            // With a null default, toLevel returns null for an unknown name, so an unrecognized
            // level leaves the client's logger unchanged. Upper-casing makes the match
            // case-insensitive.
            Level level = Level.toLevel(c.getLogLevel().toUpperCase(), null);
            if (level != null) {
                wcsClient.setLoggerLevel(level);
            }
        }

        wcsClient.setMediaProviders(c.getMediaProviders());

        if (log.isDebugEnabled()) {
            log.info(clientConfig.toString());
        }

        // This is reached only after a client was built, so this method never registers a failed
        // client. The entry is keyed by both the client id and the auth token.
        WCSClients.getInstance().add(client.getClientId(), authToken, wcsClient);
        return wcsClient;
    }
}
