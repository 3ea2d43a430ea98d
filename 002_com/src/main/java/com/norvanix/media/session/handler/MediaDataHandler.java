package com.norvanix.media.session.handler;

import com.norvanix.rtp.packet.RtcpCompound;

import java.net.SocketAddress;

/**
 * Receives the RTCP compound packets that a socket or pipeline decoded for a media session,
 * together with the address they came from.
 */
public interface MediaDataHandler {

    /**
     * Takes the whole compound, so the handler sees all of its RTCP packets together.
     */
    void processRtcpCompound(SocketAddress address, RtcpCompound compound);
}
