/*
 * Sets up a WebSocket client for outbound connections that exchange CDNMessage objects as JSON
 * text frames. The constructor builds a converter between frames and messages and combines it with
 * timeouts, SSL context and socket settings from CDNConfig into client options. It then gets the
 * WsClient from SessionFactoryProvider, and createSession opens one session per target URI on that
 * shared client.
 */
package com.norvanix.cdn.transport.outbound;

import com.norvanix.cdn.config.CDNConfig;
import com.norvanix.cdn.message.CDNMessage;
import com.norvanix.cdn.message.Pong;
import com.norvanix.cdn.transport.JSONWrapper;
import com.norvanix.server.ws.client.MessageConverter;
import com.norvanix.server.ws.client.Session;
import com.norvanix.server.ws.client.SessionFactoryProvider;
import com.norvanix.server.ws.client.WsClient;
import com.norvanix.server.ws.client.WsClientOptions;

import java.net.URI;

import org.jboss.netty.handler.codec.http.websocketx.TextWebSocketFrame;

/**
 * Maintain all outbound WS connections
 */
public class OutboundManager {
    private final WsClient manager;

    public OutboundManager(CDNConfig config) {
        // Incoming frame text is parsed into a CDNMessage, and outgoing messages are serialized
        // back, through the same JSONWrapper singleton.
        MessageConverter<CDNMessage> converter = new MessageConverter<CDNMessage>() {
            @Override
            public CDNMessage convertTo(TextWebSocketFrame frame) {
                return JSONWrapper.getInstance().wrap(frame.getText(), CDNMessage.class);
            }

            @Override
            public TextWebSocketFrame convertFrom(CDNMessage message) {
                return new TextWebSocketFrame(JSONWrapper.getInstance().unWrap(message));
            }

            @Override
            public CDNMessage createPong(CDNMessage ping) {
                // The ping's content is ignored, and every ping is answered with a new Pong.
                return new Pong();
            }
        };

        WsClientOptions<CDNMessage> clientOptions = new WsClientOptions<CDNMessage>(
                config.getClientFactory(), config.getOutboundAuditorInterval(), config.getOutboundConnectionTimeout(), 
                config.getClientSslContext(), converter, true, 10000, config.isTcpNoDelay(), config.isOutboundReadTimeout(), 
                config.getOutboundReadTimeoutSec());

        manager = SessionFactoryProvider.create(clientOptions);
    }

    public Session createSession(URI location) {
        return manager.open(location);
    }

}
