package com.norvanix.tools.rtsp.pcap;

import com.norvanix.tools.rtsp.capture.DataSink;

import com.google.common.primitives.Bytes;

import io.pkts.PacketHandler;
import io.pkts.buffer.Buffer;
import io.pkts.packet.Packet;
import io.pkts.packet.TCPPacket;
import io.pkts.packet.UDPPacket;
import io.pkts.protocol.Protocol;

import java.io.IOException;
import java.net.SocketAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.IntStream;

import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.UpstreamMessageEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.norvanix.rtsp.codec.InterleavedFrame;
import com.norvanix.rtsp.decoder.RtspDecoder;

/**
 * Feeds packets from a capture into the RTSP decoder so a recorded session can be replayed into a
 * DataSink. An rtspPort of 0 means the port is learned from the first OPTIONS request and RTP
 * over UDP is turned into interleaved channels.
 */
public class RtspPacketHandler implements PacketHandler {

    private static final Logger log = LoggerFactory.getLogger(RtspPacketHandler.class);
    private final DataSink sink;
    private RtspDecoder decoder = new RtspDecoder();
    private final PacketChannelContext context;
    private TcpReorderBuffer reassembler;
    private int rtspPort;
    private final boolean server;
    private final boolean interleaved;
    private final HashMap<Integer, Integer> portToChannel = new HashMap<>();


    public RtspPacketHandler(DataSink sink, int rtspPort, boolean server) {
        this.sink = sink;
        context = new PacketChannelContext(sink);
        this.rtspPort = rtspPort;
        // Fixed at construction, so interleaved mode stays on after onOptions replaces rtspPort
        // with the learned port.
        this.interleaved = rtspPort == 0;
        this.server = server;
        reassembler = new TcpReorderBuffer(rtspPort, server);
    }

    @Override
    public boolean nextPacket(Packet packet) throws IOException {
        if (packet.hasProtocol(Protocol.TCP)) {
            TCPPacket tcpPacket = (TCPPacket) packet.getPacket(Protocol.TCP);
            // Segments without payload go on as well: in client mode a pure ACK releases the
            // server segments it acknowledges.
            handleTcp(tcpPacket);
        } else if (packet.hasProtocol(Protocol.UDP)) {
            UDPPacket udpPacket = (UDPPacket) packet.getPacket(Protocol.UDP);
            if (udpPacket.getPayload() != null) {
                handleUdp(udpPacket);
            }
        }

        return true;
    }

    private void handleTcp(TCPPacket packet) {
        if (rtspPort == 0) {
            onOptions(packet);
        }

        byte[] bytes = packet.getPayload() != null ? packet.getPayload().getArray() : null;
        // Only responses from the RTSP port carry server_port in their Transport header, so only
        // those are rewritten.
        if (interleaved && bytes != null && packet.getSourcePort() == rtspPort) {
            int mappedChannels = mapServerPorts(packet);
            if (mappedChannels > 0) bytes = rewriteTransport(bytes, mappedChannels);
        }

        // The rewritten bytes of this packet are decoded when reorder returns it; every other
        // returned packet is decoded from its own payload.
        List<TCPPacket> ordered = reassembler.reorder(packet);
        for (TCPPacket fixed : ordered) {
            if (fixed.isFIN()) {
                sink.eof();
            }

            try {
                context.setArrivalTime(fixed.getArrivalTime());
                decoder.messageReceived(context, wrapMessage(fixed == packet ? bytes : fixed.getPayload().getArray()));
            } catch (Exception e) {
                log.error("Failed to decode message ", e);
                // A failed decode leaves the decoder in an unknown state, so it is replaced and
                // parsing starts again with the next message.
                decoder = new RtspDecoder();
            }
        }
    }

    private void onOptions(TCPPacket packet) {
        Buffer tcpBuffer = packet.getPayload();
        // Only the first OPTIONS is meant to set the port; a later OPTIONS resets the reorder
        // buffer and drops any pending segments.
        if (tcpBuffer != null && tcpBuffer.toString().startsWith("OPTIONS")) {
            rtspPort = packet.getDestinationPort();
            reassembler = new TcpReorderBuffer(rtspPort, server);
        }
    }

    /**
     * Gives each port in a server_port range the next free channel number, so channels count from
     * 0 in the order the ranges are seen. For example, "server_port=5000-5001" on an empty map
     * gives 5000->0 and 5001->1 and returns 2. A single port with no "-" maps just that port.
     */
    private int mapServerPorts(TCPPacket packet) {
        AtomicReference<String[]> serverPorts = new AtomicReference<>();
        Arrays.stream(packet.getPayload().toString().split(";"))
                .filter(s -> s.startsWith("server_port="))
                .findFirst()
                .ifPresent(s -> serverPorts.set(s.split("=")[1].split("\r")[0].split("-")));
        if (serverPorts.get() != null) {
            int startPort = Integer.parseInt(serverPorts.get()[0]);
            int endPort = serverPorts.get().length > 1 ? Integer.parseInt(serverPorts.get()[1]) : startPort;
            IntStream.range(startPort, endPort + 1)
                    .forEach(port -> portToChannel.put(port, portToChannel.size()));
            return endPort - startPort + 1;
        }
        return 0;
    }

    private byte[] rewriteTransport(byte[] bytes, int mappedChannels) {
        // Inserts ";interleaved=a-b" just before ";server_port=", where a-b are the channels
        // mapped last; with 2 channels on an empty map this gives ";interleaved=0-1".
        byte[] interleavedBytes = (";interleaved=" + (portToChannel.size() - mappedChannels) + "-" + (portToChannel.size() - 1)).getBytes();
        byte[] newBytes = new byte[bytes.length + interleavedBytes.length];
        int serverPortIndex = Bytes.indexOf(bytes, ";server_port=".getBytes());
        System.arraycopy(bytes, 0, newBytes, 0, serverPortIndex);
        System.arraycopy(interleavedBytes, 0, newBytes, serverPortIndex, interleavedBytes.length);
        System.arraycopy(bytes, serverPortIndex, newBytes, serverPortIndex + interleavedBytes.length, bytes.length - serverPortIndex);
        return newBytes;
    }

    /**
     * Wraps an RTP datagram from a mapped server port as an interleaved frame on its channel, so
     * the decoder sees it the same way as RTP carried over TCP.
     */
    private void handleUdp(UDPPacket packet) throws IOException {
        int sourcePort = packet.getSourcePort();
        int channel = portToChannel.getOrDefault(sourcePort, -1);
        if (channel == -1) return;

        byte[] bytes = packet.getPayload().getArray();
        // Checks only the version bits of the first byte, so padding, extension and CSRC bits
        // may be set.
        if ((bytes[0] & 0xC0) != 0x80) return; // RTP version 2 header

        InterleavedFrame frame = new InterleavedFrame();
        frame.setPayload(bytes);
        frame.setChannel((short) channel);

        context.setArrivalTime(packet.getArrivalTime());
        context.sendUpstream(new UpstreamMessageEvent(context.getChannel(), frame, null));
    }

    private static TCPPacket asTcp(final Packet packet) throws IOException {
        if (packet.hasProtocol(Protocol.TCP)) {
            return (TCPPacket) packet.getPacket(Protocol.TCP);
        }
        return null;
    }

    private static MessageEvent wrapMessage(final byte[] bytes) {
        return new MessageEvent() {
            @Override
            public Object getMessage() {
                return ChannelBuffers.wrappedBuffer(bytes);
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
