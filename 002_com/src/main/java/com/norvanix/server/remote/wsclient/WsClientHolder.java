/*
 * Builds one WebSocket client, lazily and once per process, and hands out sessions from it to call
 * agents. The client runs on Netty NIO with cached thread pools for its boss and worker threads.
 * It takes its alive-check interval, timeouts, keep-alive and optional SSL context from settings,
 * and converts text frames to and from WsPingMessage as JSON.
 */
package com.norvanix.server.remote.wsclient;

import com.norvanix.concurrent.NamingThreadFactory;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.ws.client.MessageConverter;
import com.norvanix.server.ws.client.Session;
import com.norvanix.server.ws.client.WsClientOptions;
import com.norvanix.server.ws.client.WsClient;
import com.norvanix.server.ws.certificates.SslContextManager;
import com.norvanix.server.ws.client.SessionFactoryProvider;
import com.norvanix.server.ws.json.JsonUtil;

import java.net.URI;
import java.util.concurrent.Executors;

import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.jboss.netty.handler.codec.http.websocketx.TextWebSocketFrame;

/**
 * Holder of the shared WebSocket client used by call agents
 */
public class WsClientHolder {
    /**
     * Holder instance
     */
     private static WsClientHolder instance;

    /**
     * Set by the instance initializer, which runs only when getInstance constructs the single
     * instance.
     */
    private final WsClient wsClient;

    {
        // SSL is used only when the WCS_AGENT_SSL setting is on; otherwise null is passed as the
        // SSL context.
        wsClient = SessionFactoryProvider.create(new WsClientOptions(
                new NioClientSocketChannelFactory(
                        Executors.newCachedThreadPool(new NamingThreadFactory("WCSAgentWS-BOSS")),
                        Executors.newCachedThreadPool(new NamingThreadFactory("WCSAgentWS"))),
                Settings.WCS_AGENT_SESSION_ALIVE_CHECK_INTERVAL.getValue(),
                Settings.WCS_AGENT_SESSION_TIMEOUT.getValue(),
                Settings.WCS_AGENT_SSL.getValue() ? SslContextManager.getInstance().getClientContext() : null,
                new MessageConverter<WsPingMessage>(){
                    @Override
                    public WsPingMessage convertTo(TextWebSocketFrame message) {
                        // Every incoming text frame is parsed as JSON into a WsPingMessage,
                        // whatever its message name.
                        return JsonUtil.getInstance().fromJson(message.getText(), WsPingMessage.class);
                    }

                    @Override
                    public TextWebSocketFrame convertFrom(WsPingMessage message) {
                        return new TextWebSocketFrame(JsonUtil.getInstance().toJson(message));
                    }

                    @Override
                    public WsPingMessage createPong(WsPingMessage text) {
                        // Answers a ping with a "pong" that carries the same data list as the
                        // ping.
                        WsPingMessage pong = new WsPingMessage();
                        pong.setMessage("pong");
                        pong.setData(text.getData());
                        return pong;
                    }
                }, Settings.WCS_AGENT_SESSION_USE_KEEP_ALIVE_TIMEOUT.getValue(),
                Settings.WCS_AGENT_SESSION_CONNECT_TIMEOUT.getValue(),
                false,
                false,
                0));
    }

    /**
     * Synchronized so that concurrent first callers share one instance and one set of thread
     * pools.
     */
    public synchronized static WsClientHolder getInstance() {
        if (instance == null) {
            instance = new WsClientHolder();
        }
        return instance;
    }


    private WsClientHolder() {
    }

    /**
     * Each call opens a separate Session for the given URI on the shared client.
     */
    public Session connect(URI uri) {
        return wsClient.connect(uri);
    }
}
