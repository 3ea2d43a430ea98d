package com.norvanix.server.ws.client;

/**
 * How a client session is kept alive: NONE sends no probes, INTERNAL uses the transport's own echo
 * message, APPLICATION calls "ping" on the client.
 */
public enum KeepAliveAlgorithm {
    NONE, INTERNAL, APPLICATION
}
