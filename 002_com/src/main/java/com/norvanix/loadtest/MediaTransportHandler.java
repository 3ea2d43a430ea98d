/*
 * Listens on the media transport connection: once it is connected, it sends a single
 * "connectMediaTransport" message carrying the auth token. Incoming messages and every other state
 * are ignored.
 */
package com.norvanix.loadtest;

import com.norvanix.server.remote.wsclient.WsPingMessage;
import com.norvanix.server.ws.client.ConnectionListener;
import com.norvanix.server.ws.client.Session;
import com.norvanix.server.ws.client.WsState;
import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.Map;

public class MediaTransportHandler implements ConnectionListener<WsPingMessage> {

    private final Session transport;
    /**
     * May be null if the control session had no getUserData message before it opened this
     * transport; it is sent as-is.
     */
    private final String authToken;

    public MediaTransportHandler(Session transport, String authToken) {
        this.transport = transport;
        this.authToken = authToken;
    }

    @Override
    public void onStateChange(Session session, WsState wsState) {
        switch (wsState) {
            case CONNECTED:
                Map<String, Object> map = new HashMap<>();
                map.put("authToken", authToken);
                WsPingMessage message = new WsPingMessage();
                message.setMessage("connectMediaTransport");
                // The payload is a one-element list holding a map with the single key "authToken".
                message.setData(Lists.<Object>newArrayList(map));
                session.send(message);
                System.out.println("Connected play stream " + message.getData());
                break;
            default:
                break;
        }
    }

    /**
     * Incoming messages on the transport are ignored on purpose; this handler's only job is the
     * connect request.
     */
    @Override
    public void onMessage(WsPingMessage wsPingMessage) {

    }
}
