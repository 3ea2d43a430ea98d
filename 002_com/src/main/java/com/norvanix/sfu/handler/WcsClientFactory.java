/*
 * Builds a WCS client for a connected IClient from the connection's settings and registers it.
 * When the connection carries a SIP login, password and domain, it builds a MainWCSClient with SIP
 * defaults filled in; otherwise it builds a MediaWCSClient with a random login and media transport
 * flags. If construction fails, the client is disconnected and null is returned. On success, the
 * log level and media providers are applied and the client is added to WCSClients under its client
 * id and auth token.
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
import com.google.common.base.Strings;

import java.math.BigInteger;
import java.util.Date;
import java.util.Random;

import org.apache.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * WCS client factory
 */
public class WcsClientFactory {

    private static final Logger LOG = LoggerFactory.getLogger(WcsClientFactory.class);

    public static WCSClient createClient(IClient client, Connection connection, String authToken) {
        WCSClient wcsClient = null;

        // A missing width or height becomes 0, so a connection with width 640 and no height
        // advertises 640x0 as its supported resolution.
        int width = 0;
        if (connection.getWidth() != null)
            width = connection.getWidth();

        int height = 0;
        if (connection.getHeight() != null)
            height = connection.getHeight();

        String url =  client.getInternalUrl();

        ClientConfig ccfg = new ClientConfig();

        MediaConfig mcfg = new MediaConfig();
        mcfg.setWidth(width);
        mcfg.setHeight(height);
        mcfg.setSupportedResolutions(width + "x" + height);
        mcfg.setUseDTLS(true);
        mcfg.setClientConfig(ccfg);

        ccfg.setCustomConfig(connection.getCustom());

        ccfg.setAuthToken(authToken);


        ccfg.setClientVersion(connection.getClientVersion());
        ccfg.setClientOSVersion(connection.getClientOSVersion());
        ccfg.setClientBrowserVersion(connection.getClientBrowserVersion());

        ccfg.setKeepAlive(connection.isKeepAlive());

        // The password must be non-null but may be empty, while the login and domain must be
        // non-empty.
        if (!Strings.isNullOrEmpty(connection.getSipLogin()) && connection.getSipPassword() != null && !Strings.isNullOrEmpty(connection.getSipDomain())) {

            ccfg.setLogin(connection.getSipLogin());

            // Defaults for empty values: authentication and visible name fall back to the login,
            // outbound proxy to the domain, port to 5060 and registration to required.
            String sipAuthenticationName = connection.getSipAuthenticationName();
            if (Strings.isNullOrEmpty(sipAuthenticationName))
                sipAuthenticationName = connection.getSipLogin();
            ccfg.setAuthenticationName(sipAuthenticationName);

            ccfg.setPassword(connection.getSipPassword());
            ccfg.setDomain(connection.getSipDomain());

            String sipOutboundProxy = connection.getSipOutboundProxy();
            if (Strings.isNullOrEmpty(sipOutboundProxy))
                sipOutboundProxy = connection.getSipDomain();
            ccfg.setOutboundProxy(sipOutboundProxy);


            Integer sipPort = connection.getSipPort();
            if (sipPort == null)
                sipPort = 5060;
            ccfg.setPort(sipPort);

            ccfg.setQValue(connection.getCustomAsString("qValue", null));

            ccfg.setContactParams(connection.getSipContactParams());

            String sipVisibleName = connection.getSipVisibleName();
            if (Strings.isNullOrEmpty(sipVisibleName))
                sipVisibleName = connection.getSipLogin();
            ccfg.setVisibleName(sipVisibleName);

            Boolean sipRegisterRequired = connection.getSipRegisterRequired();
            if (sipRegisterRequired == null)
                sipRegisterRequired = true;
            ccfg.setRegRequired(sipRegisterRequired);

            ccfg.setSwfUrl(url);
            ccfg.setAuthDate(new Date());

            try {
                // Initialization errors are only logged here; the null check below deals with
                // them.
                wcsClient = new MainWCSClient(ccfg, mcfg, client, connection.getAppCallbackClass());
            } catch (WCSClientInitializationException e) {
                LOG.error("Failed to initialize client " + e.getMessage());
            }
        } else {
            // 130 random bits written in base 32, at most 26 characters, serve as the login.
            String login = new BigInteger(130, new Random()).toString(32);

            // The client kind flags come from the runtime type of client.
            ccfg.setRtspMedia(client instanceof com.norvanix.server.remote.rtsp.RtspAgent);
            ccfg.setRtmpAgent(client instanceof com.norvanix.server.remote.rtmp.RtmpPullAgent);
            ccfg.setWsTunnel(connection.getUseWsTunnel());
            ccfg.setUseBase64BinaryEncoding(connection.getUseBase64BinaryEncoding());
            ccfg.setWsTunnelPacketization2(connection.getUseWsTunnelPacketization2());
            ccfg.setMsePacketizationVersion(connection.getMsePacketizationVersion());
            ccfg.setLogin(login);
            // Media-only clients are never registered.
            ccfg.setRegRequired(false);
            ccfg.setSwfUrl(url);
            ccfg.setAuthDate(new Date());
            if (LOG.isDebugEnabled()) {
                LOG.debug(ccfg.toString());
            }
            try {
                wcsClient = new MediaWCSClient(ccfg, mcfg, client, connection.getAppCallbackClass());
            } catch (WCSClientInitializationException e) {
                LOG.error("Failed to initialize client " + e.getMessage());
            }
        }

        // Disconnects with code 1000 and a fixed reason; callers must handle the null result.
        if (wcsClient == null) {
            client.disconnect(1000, "Failed to create appCallbackClass");
            return null;
        }

        if (!Strings.isNullOrEmpty(connection.getLogLevel())) {
            // Upper-casing lets debug match DEBUG; the null default means an unknown name such as
            // verbose leaves the client's level unchanged.
            Level level = Level.toLevel(connection.getLogLevel().toUpperCase(), null);
            if (level != null) {
                wcsClient.setLoggerLevel(level);
            }
        }

        wcsClient.setMediaProviders(connection.getMediaProviders());

        // The config is written out only when debug logging is enabled.
        if (LOG.isDebugEnabled()) {
            LOG.info(ccfg.toString());
        }

        // Only clients that were created successfully reach the registry, keyed by client id and
        // auth token.
        WCSClients.getInstance().add(client.getClientId(), authToken, wcsClient);

        return wcsClient;
    }

}
