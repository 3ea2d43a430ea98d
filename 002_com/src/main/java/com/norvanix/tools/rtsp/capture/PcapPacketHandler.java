/*
 * Feeds captured TCP packets through reordering and the RTSP decoder, and decoded messages reach
 * the sink. Each packet's TCP layer goes to the reorderer, which returns zero or more segments
 * that are ready in sequence order. Each segment's payload is wrapped as a Netty buffer and
 * decoded through the shared context. The context's arrival time is set first, so decoded output
 * carries that segment's capture time.
 */
package com.norvanix.tools.rtsp.capture;

import io.pkts.PacketHandler;
import io.pkts.buffer.Buffer;
import io.pkts.packet.Packet;
import io.pkts.packet.TCPPacket;
import io.pkts.protocol.Protocol;

import java.io.IOException;
import java.net.SocketAddress;
import java.util.List;

import com.norvanix.rtsp.decoder.RtspDecoder;

import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.MessageEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PcapPacketHandler implements PacketHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(PcapPacketHandler.class);
    private final DataSink sink;
    private RtspDecoder decoder = new RtspDecoder();
    private final PcapChannelContext context;
    private final TcpReorderer reorderer;
    private final int port;

    public PcapPacketHandler(DataSink sink, int port, boolean serverSide) {
        this.sink = sink;
        this.context = new PcapChannelContext(sink);
        this.port = port;
        this.reorderer = new TcpReorderer(port, serverSide);
    }

    @Override
    public boolean nextPacket(Packet packet) throws IOException {
        TCPPacket tcpPacket = getTcpPacket(packet);

        List<TCPPacket> orderedSegments = reorderer.reorder(tcpPacket);
        for (TCPPacket segment : orderedSegments) {
            // End of stream is signalled before the FIN segment's own payload is decoded.
            if (segment.isFIN()) {
                sink.eof();
            }

            try {
                context.setArrivalTime(segment.getArrivalTime());
                decoder.messageReceived(context, toMessageEvent(segment.getPayload()));
            } catch (Exception e) {
                LOGGER.error("Failed to decode message ", e);
                // A fresh decoder drops any partial message left by the failure, so later segments
                // are parsed from an empty state.
                decoder = new RtspDecoder();
            }
        }
        // Returning true asks the reader to go on to the next packet, even after a decode error.
        return true;
    }

    private static TCPPacket getTcpPacket(Packet packet) throws IOException {
        if (packet.hasProtocol(Protocol.TCP)) {
            return (TCPPacket) packet.getPacket(Protocol.TCP);
        }
        // Non-TCP packets give null, and the reorderer answers null with an empty list.
        return null;
    }

    private static MessageEvent toMessageEvent(final Buffer buffer) {
        return new MessageEvent() {
            @Override
            public Object getMessage() {
                // Each call wraps the payload bytes anew as a Netty buffer for the decoder.
                return ChannelBuffers.wrappedBuffer(buffer.getArray());
            }

            @Override
            public SocketAddress getRemoteAddress() {
                return null;
            }

            @Override
            public Channel getChannel() {
                return null;
            }

            @Override
            public ChannelFuture getFuture() {
                return null;
            }
        };
    }
}
