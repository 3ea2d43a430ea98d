package com.norvanix.server.commons.rmi.data.impl;

/**
 * An RTSP agent as the REST API finds and reports it: its uri, state and the local stream it
 * publishes to.
 */
public class RtspAgentFilter extends AgentFilter {

    /**
     * Kept fixed so serialized filters stay readable while this class adds no fields of its own.
     */
    private static final long serialVersionUID = 1L;
}
