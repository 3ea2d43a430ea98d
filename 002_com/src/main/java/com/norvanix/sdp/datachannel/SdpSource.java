package com.norvanix.sdp.datachannel;

import com.norvanix.sfu.sdp.UniqueIdGenerator;

/**
 * Hands out media ids (mid) for new SDP sections, skipping the ids the peer already uses.
 */
public class SdpSource extends UniqueIdGenerator {

    public String nextMid() {
        // Reserve the peer's mids with addMid first, or a mid handed out here may already be in
        // use.
        return nextId();
    }

    /** Marks a mid as taken, e.g. one read from the remote SDP. */
    public void addMid(String mid) {
        reserveId(mid);
    }
}
