/*
 * Common contract for the UDP and TCP STUN sockets a Component owns: connectivity is started,
 * packets are sent and received, and close ends the socket. attachRtpSession ties a media session
 * and its handler to the socket.
 */
package com.norvanix.ice;

import com.norvanix.rtp.HeaderExtensionType;
import com.norvanix.media.session.api.MediaSession;
import com.norvanix.media.session.handler.MediaDataHandler;
import com.norvanix.srtp.MuxParams;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.List;
import java.util.Map;

import org.ice4j.Transport;

public interface IStunSocket {

    void startConnectivityEstablishment();

    void send(Object pack, InetSocketAddress remoteAddress);

    void close();

    boolean isClosed();

    SocketAddress getRemoteAddress();

    List<SocketAddress> getAvailableOrigins();

    SocketAddress getLocalAddress();

    void receive(DatagramPacket packet) throws IOException;

    void setSoTimeout(int timeout);

    void attachRtpSession(MediaSession mediaSession, MediaDataHandler handler, MuxParams muxParams, Long objectCode, Map<Integer, HeaderExtensionType> map, String hlsAudioTrackStreamId, Long hlsAudioSsrc, List<String> headerExtensions, int audioPt);

    Transport getTransport();

    /**
     * Implementations that do not override this ignore the bundled flag.
     */
    default public void setBundled(boolean val) {
    };
    
}
