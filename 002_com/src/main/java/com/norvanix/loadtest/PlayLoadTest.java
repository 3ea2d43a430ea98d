/*
 * Load generator that opens many play sessions against a WebSocket server in sequence. Each
 * attempt builds its own WsClient with a JSON message converter. It attaches a PlayStreamListener
 * to drive the play handshake, then connects and moves on without waiting for the stream.
 */
package com.norvanix.loadtest;

import com.norvanix.cdn.transport.JSONWrapper;
import com.norvanix.server.remote.wsclient.WsPingMessage;
import com.norvanix.server.ws.client.MessageConverter;
import com.norvanix.server.ws.client.Session;
import com.norvanix.server.ws.client.SessionFactoryProvider;
import com.norvanix.server.ws.client.WsClient;
import com.norvanix.server.ws.client.WsClientOptions;

import java.net.URI;

import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.jboss.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import org.junit.Ignore;

/**
 * Ignored so the JUnit runner skips it; it is started through run() by hand.
 */
@Ignore
public class PlayLoadTest {

    /**
     * Reads up to three arguments by index, so args must have at least three elements; the
     * defaults apply only when an element is null. With the default count of 300 and a 100 ms
     * pause, starting all sessions takes at least 30 seconds.
     */
    public static void run(String[] args) throws Exception {
        String url = args[0] != null ? args[0] : "ws://localhost:8080/";
        String stream = args[1] != null ? args[1] : "vod-live://mse.mp4";
        int d = args[2] != null ? Integer.parseInt(args[2]) : 300;
        for (int i = 0; i < d; i++) {
            System.out.println("Start " + i);
            // Returns once connect has been attempted, so many sessions stay open together while
            // the loop goes on.
            connectAndPlay(url, stream);
            Thread.sleep(100);
        }
    }

    public static void connectAndPlay(String url, String stream) throws Exception {
        // Every call creates a new client, so no connection or channel factory is shared between
        // play sessions.
        WsClient client = SessionFactoryProvider.create(new WsClientOptions(new NioClientSocketChannelFactory(), 5000, 15000, null,
                new MessageConverter<WsPingMessage>() {
                    @Override
                    public WsPingMessage convertTo(TextWebSocketFrame textWebSocketFrame) {
                        // Incoming text frames are parsed as JSON into WsPingMessage.
                        return JSONWrapper.getInstance().wrap(textWebSocketFrame.getText(), WsPingMessage.class);
                    }

                    @Override
                    public TextWebSocketFrame convertFrom(WsPingMessage wsPingMessage) {
                        return new TextWebSocketFrame(JSONWrapper.getInstance().unWrap(wsPingMessage));
                    }

                    @Override
                    public WsPingMessage createPong(WsPingMessage wsPingMessage) {
                        // A pong repeats the ping's data under the message name "pong".
                        WsPingMessage ping = new WsPingMessage();
                        ping.setMessage("pong");
                        ping.setData(wsPingMessage.getData());
                        return ping;
                    }
                },
                true,
                10000,
                false,
                false, 0));


        Session session = client.createSession(URI.create(url));
        // The listener is added before connect so the CONNECTED state change reaches it.
        session.addListener2(new PlayStreamListener(session, client, stream, url));
        try {
            session.connect();
        } catch (Exception e) {
            // A failed connect is only printed and swallowed, so one failure does not stop the
            // loop in run().
            System.out.println("Failed to connect");
        }
    }

}
