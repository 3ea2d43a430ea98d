/*
 * Acts as a test websocket client. It gets a Session for a URI and turns the session's state
 * changes and named messages into MockWsListener callbacks. On CONNECTED it sends a "connection"
 * message with app key "defaultApp" and media provider "WebRTC", retrying briefly and throwing if
 * that never succeeds. connect, sendMessage and disconnect pass straight through to the session,
 * whose listener is registered in the constructor before connect can be called.
 */
package com.norvanix.websocket.mock;

import com.norvanix.server.client.CallArguments;
import com.norvanix.server.commons.rmi.data.impl.Connection;
import com.norvanix.server.commons.rmi.data.impl.Stream;
import com.norvanix.server.remote.wsclient.WsClientHolder;
import com.norvanix.server.remote.wsclient.WsPingMessage;
import com.norvanix.server.ws.client.ConnectionListener;
import com.norvanix.server.ws.client.Session;
import com.norvanix.server.ws.client.WsState;
import com.norvanix.server.ws.json.JsonUtil;
import com.google.common.collect.Lists;

import java.net.URI;
import java.net.URISyntaxException;

import org.jboss.netty.channel.ChannelFuture;

public class MockWsConnection {

    private final MockWsListener listener;
    private final Session session;

    /**
     * A malformed uri throws URISyntaxException before any session is created.
     */
    public MockWsConnection(String uri, MockWsListener listener) throws URISyntaxException {
        this.listener = listener;

        session = WsClientHolder.getInstance().connect(new URI(uri));

        session.addListener2(new ConnectionListener<WsPingMessage>() {
            @Override
            public void onStateChange(Session session, WsState state) {
                switch (state) {
                    case CONNECTED:
                        Connection connection = new Connection();
                        connection.setAppKey("defaultApp");
                        connection.setMediaProviders(Lists.newArrayList("WebRTC"));
                        WsPingMessage msg = new WsPingMessage();
                        msg.setMessage("connection");
                        msg.setData(Lists.newArrayList(connection));

                        // The helper returns true when the message could not be sent.
                        if (tryToSendWhileConnected(session, msg)) {
                            throw new RuntimeException("Failed to send connect message");
                        }
                        break;
                    case FAILED:
                        listener.onFailed();
                        break;
                    // Last case, so no break is needed; any other state is ignored.
                    case DISCONNECTED:
                        listener.onDisconnected();
                }
            }

            // Makes one trySend, then up to 10 more, each after a 10 ms sleep: 11 attempts and
            // about 100 ms of sleep in the worst case. An interrupt during a sleep stops the
            // retries and returns the latest result.
            private boolean tryToSendWhileConnected(Session session, WsPingMessage msg) {
                int TIMEOUT = 10;
                int maxRepeatTries = 10;

                boolean isSent = session.trySend(msg);
                for (int i = 0; (i < maxRepeatTries) && !isSent; ++i, isSent = session.trySend(msg)) {
                    try {
                        Thread.sleep(TIMEOUT);
                    } catch (InterruptedException e) {
                        break;
                    }
                }

                return !isSent;
            }

            @Override
            public void onMessage(WsPingMessage message) {

                // Message names other than these three are ignored.
                switch (message.getMessage()) {
                    case "getVersion":
                        // onSessionReady comes before onVersion, so the listener already holds
                        // this connection when the version callback runs.
                        listener.onSessionReady(MockWsConnection.this);
                        listener.onVersion();
                        break;
                    case "setRemoteSDP":
                        listener.onRemoteSdp(message.getData());
                        break;
                    case "notifyStreamStatusEvent":
                        // The first argument arrives as a map and is converted to a Stream through
                        // JsonUtil.
                        CallArguments args = new CallArguments(message.getData());
                        Stream streamInfo = JsonUtil.getInstance().fromMap(args.getArgumentAsMap(0), Stream.class);

                        listener.onStreamStatus(streamInfo);
                }
            }
        });
    }

    public void connect() throws Exception {
        session.connect();
    }

    /**
     * The data is wrapped in a one-element list, the same shape as the connect message. The send
     * future is returned without waiting on it.
     */
    public ChannelFuture sendMessage(String message, Object data) {
        WsPingMessage msg = new WsPingMessage();
        msg.setMessage(message);
        msg.setData(Lists.newArrayList(data));

        return session.send(msg);
    }

    public void disconnect() {
        session.disconnect();
    }

    @Override
    public String toString() {
        return "MockWSConnection{" +
                "session=" + session +
                '}';
    }
}
