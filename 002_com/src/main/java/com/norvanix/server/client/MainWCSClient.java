/*
 * WCS client built on AbstractWCSClient that adds only constructors and a toString, with loggers
 * named for the flash client and for SIP messages.
 */
package com.norvanix.server.client;

import com.norvanix.sdk.client.AbstractWCSClient;
import com.norvanix.sdk.client.ClientConfig;
import com.norvanix.sdk.client.MediaConfig;
import com.norvanix.sdk.client.exception.WCSClientInitializationException;

import org.slf4j.Logger;

public class MainWCSClient extends AbstractWCSClient {
    private static final String LOGGER_NAME = "_com.norvanix.server.client.FlashClient";
    private Logger log = getLogger(LOGGER_NAME);
    private Logger logSipMessages = getLogger("sipMessages");

    public MainWCSClient(ClientConfig config, MediaConfig mediaConfig, IClient client, String clientFingerprint)
            throws WCSClientInitializationException {
        // Defaults initSessionManager to true, the opposite of what MediaWCSClient passes.
        super(config, mediaConfig, client, clientFingerprint, true);
    }

    public MainWCSClient(ClientConfig config, MediaConfig mediaConfig, IClient client, String clientFingerprint, boolean initSessionManager)
            throws WCSClientInitializationException {
        super(config, mediaConfig, client, clientFingerprint, initSessionManager);
    }

    @Override
    public String toString() {
        ClientConfig clientConfig = getClientConfig();
        // Falls back to a fixed text when no config is set, so printing this client does not
        // depend on a config being present.
        return clientConfig == null ? "client with wrong config" : clientConfig.toString();
    }
}
