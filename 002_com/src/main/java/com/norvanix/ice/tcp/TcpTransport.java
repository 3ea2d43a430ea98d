/*
 * Operations StunTcpSocket needs from its connection, implemented by TcpServer and TcpClient so
 * the socket can replace one with the other.
 */
package com.norvanix.ice.tcp;

import com.norvanix.media.session.api.MediaSession;
import com.norvanix.media.session.handler.MediaDataHandler;
import com.norvanix.srtp.MuxParams;

import java.net.SocketAddress;

public interface TcpTransport {
    void send(Object packet);
    void close();
    SocketAddress getRemoteAddress2();
    SocketAddress getLocalAddress2();
    void attachRtpSession(MediaSession mediaSession, MediaDataHandler mediaDataHandler, MuxParams muxParams);
}
