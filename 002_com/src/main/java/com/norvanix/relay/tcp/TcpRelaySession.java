package com.norvanix.relay.tcp;

import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.sdk.client.WCSClient;
import com.norvanix.server.client.IClient;

import org.jboss.netty.buffer.ChannelBuffer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Relays the RTP packets of a session to a client over the client's own TCP connection: a
 * WebSocket player gets each packet as a binary message on its WebSocket transport, an RTSP
 * client on its own connection. While suspended or after stop, packets are dropped.
 */
public class TcpRelaySession {

    private static final Logger LOG = LoggerFactory.getLogger(TcpRelaySession.class);

    private final IClient client;
    private final WCSClient wcsClient;
    private final boolean webSocket;
    private volatile boolean suspended = false;
    private volatile boolean stopped = false;

    /**
     * @param client        the client connection of the session
     * @param wcsClient     the media client of the session, which holds its WebSocket transport
     * @param webSocket     true to send over the WebSocket transport, false over the client
     *                      connection (RTSP)
     * @param waitForSync   video option of the relay; audio packets are sent as they come
     * @param packetization2 video option of the relay; audio packets are sent as they come
     */
    public TcpRelaySession(IClient client, WCSClient wcsClient, boolean webSocket, boolean waitForSync,
                           boolean packetization2) {
        this.client = client;
        this.wcsClient = wcsClient;
        this.webSocket = webSocket;
    }

    public void sendPacket(RtpPacket packet) {
        // Checked before every send. The flags are volatile, so setSuspended or stop from another
        // thread applies from the next packet.
        if (suspended || stopped) {
            return;
        }
        // Looked up on each packet rather than kept, and it may be null.
        IClient transport = webSocket ? wcsClient.getWSTransport() : client;
        if (transport == null) {
            LOG.warn("Relay transport null, drop packet " + packet);
            return;
        }
        ChannelBuffer buffer = packet.serialize();
        // Copies only the readable bytes, from the reader index, and does not move the buffer's
        // indices.
        byte[] data = new byte[buffer.readableBytes()];
        buffer.getBytes(buffer.readerIndex(), data);
        transport.binaryCall(data);
    }

    public void setSuspended(boolean suspended) {
        this.suspended = suspended;
    }

    public void stop() {
        // Unlike suspension, this is never cleared.
        stopped = true;
    }
}
