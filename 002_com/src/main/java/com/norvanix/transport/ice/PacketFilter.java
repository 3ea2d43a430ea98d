package com.norvanix.transport.ice;

import com.norvanix.srtp.MuxParams;

/**
 * Receives the result of the transport setup
 *
 */
public interface PacketFilter {
    /**
     * Returns false when the negotiated mux parameters cannot be used; the caller then closes the
     * session.
     */
    boolean accept(MuxParams params);
    /**
     * Called when ICE fails, its keepalive fails or the timeout expires.
     */
    void onReject();
}
