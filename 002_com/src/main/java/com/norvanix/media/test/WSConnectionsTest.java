/*
 * Load-tests a WebSocket endpoint by opening new sessions as fast as possible for a configured
 * number of seconds. One shared WsClient, with a JSON converter for WsPingMessage, creates every
 * session. Each session runs on its own thread and connects. Once connected, it sends a
 * "connection" message carrying app key defaultApp and media provider WebRTC, and it disconnects
 * when a message named getVersion arrives. The main loop counts the threads it starts and pauses
 * one second after each configured batch.
 */
package com.norvanix.media.test;

import com.norvanix.cdn.transport.JSONWrapper;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.commons.rmi.data.impl.Connection;
import com.norvanix.server.remote.wsclient.WsPingMessage;
import com.norvanix.server.ws.client.ConnectionListener;
import com.norvanix.server.ws.client.MessageConverter;
import com.norvanix.server.ws.client.Session;
import com.norvanix.server.ws.client.SessionFactoryProvider;
import com.norvanix.server.ws.client.WsClient;
import com.norvanix.server.ws.client.WsClientOptions;
import com.norvanix.server.ws.client.WsState;
import com.google.common.collect.Lists;

import java.net.URI;
import java.net.URISyntaxException;

import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.jboss.netty.handler.codec.http.websocketx.TextWebSocketFrame;

public class WSConnectionsTest extends Test {

    /**
     * The setting is in seconds and is converted here to milliseconds for comparison with
     * currentTimeMillis differences; a value of 60 gives 60000.
     */
    private static final int RUN_FOR = Settings.WS_CONNECTIONS_TEST_RUN_FOR.getValue() *1000;

    @Override
    public void run() {
        try {
            test();
        } catch (URISyntaxException | InterruptedException e) {
            log.error("Failed ", e);
        }
    }

    public void test() throws URISyntaxException, InterruptedException {
        // Created once; every session thread started below shares this client.
        final WsClient client = SessionFactoryProvider.create(new WsClientOptions(new NioClientSocketChannelFactory(), 5000, 15_000, null, new MessageConverter<WsPingMessage>() {
            @Override
            public WsPingMessage convertTo(TextWebSocketFrame message) {
                // Parses the frame text as JSON into a WsPingMessage; convertFrom does the reverse
                // by serializing the message into a text frame.
                return JSONWrapper.getInstance().wrap(message.getText(), WsPingMessage.class);
            }

            @Override
            public TextWebSocketFrame convertFrom(WsPingMessage message) {
                return new TextWebSocketFrame(JSONWrapper.getInstance().unWrap(message));
            }

            @Override
            public WsPingMessage createPong(WsPingMessage ping) {
                WsPingMessage pong = new WsPingMessage();
                pong.setMessage("pong");//меняем метод на pong
                // The ping's data is copied unchanged, so the peer receives back exactly the
                // payload it sent.
                pong.setData(ping.getData());
                return pong;
            }
        }, true, 10000, false, false, 0));
        // The configured base gets /websocket appended as plain text, so a base that already ends
        // in a slash produces a double slash in the path.
        final URI uri = new URI(Settings.WS_CONNECTIONS_TEST_URI.getValue() + "/websocket");

        long count = 0;
        // Elapsed time is checked before each new thread; after RUN_FOR ms no more sessions start,
        // but threads already started keep running.
        for (long startTime = System.currentTimeMillis(); System.currentTimeMillis() - startTime < RUN_FOR;) {
            new Thread( () -> {
                final Session session = client.createSession(uri);
                session.addListener(new ConnectionListener<WsPingMessage>() {
                    @Override
                    public void onStateChange(Session session, WsState state) {
                        // Only CONNECTED triggers work; every other state change is ignored.
                        switch (state) {
                            case CONNECTED: {
                                Connection connection = new Connection();
                                connection.setAppKey("defaultApp");
                                connection.setMediaProviders(Lists.newArrayList("WebRTC"));
                                WsPingMessage ping = new WsPingMessage();
                                ping.setMessage("connection");
                                ping.setData(Lists.newArrayList(connection));
                                // This session is the callback's parameter, which shadows the
                                // session created above; both refer to the session whose state
                                // changed.
                                session.send(ping);
                                break;
                            }
                            default:
                                break;
                        }
                    }

                    @Override
                    public void onMessage(WsPingMessage message) {
                        if("getVersion".equals(message.getMessage())){
                            // onMessage gets no session argument, so it uses the captured one; any
                            // message other than getVersion leaves the connection open.
                            session.disconnect();
                        }
                    }
                });
                try {
                    session.connect();
                } catch (Exception e) {
                    // A connect failure is only printed; the main loop keeps starting threads
                    // regardless.
                    System.out.println("Failed to connect");
                }
            }).start();
            count++;
            // With a setting of 100, the loop sleeps after sessions 100, 200 and so on; the
            // setting must be nonzero, since a zero divisor makes the remainder throw
            // ArithmeticException.
            if (count % Settings.WS_CONNECTIONS_TEST_CONNECTIONS.getValue() == 0) {
                log.info("Processed " + count);
                Thread.sleep(1000);
            }
        }
    }

}
