package com.norvanix.media.session.api;

import com.norvanix.rtp.packet.RtpPacket;

import java.net.SocketAddress;

/**
 * Receiving side of a media session at the transport level: the socket or pipeline that decoded an
 * RTP packet hands it here together with the address it came from.
 */
public interface MediaSession {

    /**
     * The sender address comes with each packet rather than being fixed for the session.
     */
    void dataPacketReceived(SocketAddress address, RtpPacket packet);
}
