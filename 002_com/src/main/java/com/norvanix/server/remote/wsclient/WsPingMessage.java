/*
 * WebSocket message for call agents; it counts as a ping only when its message name is "ping", and
 * that flag is kept out of JSON.
 */
package com.norvanix.server.remote.wsclient;

import com.norvanix.server.ws.client.PingableMessage;
import com.norvanix.server.ws.message.WSMessage;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 *  Ws message
 */
public class WsPingMessage extends WSMessage implements PingableMessage {

    @Override
    @JsonIgnore
    public boolean isPing() {
        return "ping".equals(getMessage());
    }
}
