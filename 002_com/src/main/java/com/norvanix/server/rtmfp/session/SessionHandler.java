package com.norvanix.server.rtmfp.session;

import com.norvanix.server.rtmfp.flow.FlowWriter;
import com.norvanix.server.rtmfp.message.InSessionRequest;

/**
 * Session processor
 */
public interface SessionHandler {
    /**
     * Send data response to the peer
     *
     * @param request response packet
     */
    void send(InSessionRequest request);

    /**
     * Adds flow writer to the handler.
     */
    void addFlowWriter(FlowWriter flowWriter);

    /**
     * Checks if the session is closed
     *
     * @return true if session is closed
     */
    boolean isClosed();
}
