package com.norvanix.server.ws.client;

/**
 * A message that can be a keep-alive ping.
 */
public interface PingableMessage extends Message {
}
