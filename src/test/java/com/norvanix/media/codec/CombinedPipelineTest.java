/*
 * Binds a UDP channel on loopback with the pipeline that EstimatingPipelineFactory builds and
 * sends it real datagrams. Callbacks put each delivered RTP packet and each RTCP compound on its
 * own queue. One test sends both kinds in the clear and checks that each lands on the right queue.
 * The other installs an RTP transformer whose reverse transform returns null, and checks that the
 * RTP packet is never delivered while RTCP still is.
 */
package com.norvanix.media.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.norvanix.congestion.pipeline.EstimatingPipelineFactory;
import com.norvanix.rtp.packet.RtcpBye;
import com.norvanix.rtp.packet.RtcpCompound;
import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.srtp.MediaTransformer;
import com.norvanix.srtp.MuxParams;
import com.norvanix.srtp.RawPacket;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jboss.netty.bootstrap.ConnectionlessBootstrap;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.socket.nio.NioDatagramChannelFactory;
import org.junit.After;
import org.junit.Test;

/**
 * RTP and RTCP arriving on one socket through the pipeline of EstimatingPipelineFactory.
 */
public class CombinedPipelineTest {

    /**
     * These queues are filled on the pipeline's threads and polled with timeouts by the test
     * thread, hence blocking queues.
     */
    private final BlockingQueue<RtpPacket> rtp = new LinkedBlockingQueue<>();
    private final BlockingQueue<RtcpCompound> rtcp = new LinkedBlockingQueue<>();
    private NioDatagramChannelFactory channelFactory;
    private Channel channel;

    /**
     * Port 0 lets the system pick a free port, and the bound address is returned so the senders
     * know where to go. The first test passes a null MuxParams to send packets in the clear.
     */
    private InetSocketAddress bind(MuxParams params) {
        EstimatingPipelineFactory factory = new EstimatingPipelineFactory(null,
                (address, packet) -> rtp.add(packet), (address, compound) -> rtcp.add(compound), params);
        channelFactory = new NioDatagramChannelFactory(Executors.newCachedThreadPool());
        ConnectionlessBootstrap bootstrap = new ConnectionlessBootstrap(channelFactory);
        bootstrap.setPipelineFactory(factory);
        channel = bootstrap.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        return (InetSocketAddress) channel.getLocalAddress();
    }

    @After
    public void close() {
        // The channel close is awaited before the factory's threads are released.
        channel.close().awaitUninterruptibly();
        channelFactory.releaseExternalResources();
    }

    private static void send(InetSocketAddress to, ChannelBuffer buf) throws Exception {
        byte[] data = new byte[buf.readableBytes()];
        // Reading advances the buffer's reader index, so each buffer can be sent only once.
        buf.readBytes(data);
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(data, data.length, to));
        }
    }

    private static RtpPacket rtpPacket() {
        RtpPacket packet = new RtpPacket();
        packet.setPayloadType(96);
        packet.setSequenceNumber(1234);
        packet.setTimestamp(90000);
        packet.setSsrc(42);
        packet.setPayload(new byte[]{1, 2, 3});
        return packet;
    }

    private static RtcpBye bye() {
        RtcpBye bye = new RtcpBye();
        bye.setSenderSsrc(42);
        return bye;
    }

    @Test
    public void rtpGoesToSessionAndRtcpToDataHandler() throws Exception {
        InetSocketAddress address = bind(null);
        send(address, rtpPacket().serialize());
        send(address, bye().encode());

        RtpPacket received = rtp.poll(5, TimeUnit.SECONDS);
        assertNotNull(received);
        assertEquals(1234, received.getSequenceNumber());
        assertEquals(90000, received.getTimestamp());
        RtcpCompound compound = rtcp.poll(5, TimeUnit.SECONDS);
        assertNotNull(compound);
        assertEquals(42, compound.getPackets().get(0).getSenderSsrc());
        // The single RTP packet was already taken, so an empty queue shows that the BYE was not
        // also delivered as RTP.
        assertTrue(rtp.isEmpty());
    }

    @Test
    public void rtpThatFailsToAuthenticateIsDropped() throws Exception {
        MediaTransformer refusing = new MediaTransformer() {
            public RawPacket transform(RawPacket packet) {
                return packet;
            }

            // A null result from the reverse transform makes every incoming RTP packet fail.
            public RawPacket reverseTransform(RawPacket packet) {
                return null;
            }
        };
        MediaTransformer clear = new MediaTransformer() {
            public RawPacket transform(RawPacket packet) {
                return packet;
            }

            public RawPacket reverseTransform(RawPacket packet) {
                return packet;
            }
        };
        InetSocketAddress address = bind(new MuxParams() {
            public MediaTransformer getRtpTransformer() {
                return refusing;
            }

            public MediaTransformer getRtcpTransformer() {
                return clear;
            }
        });
        send(address, rtpPacket().serialize());
        send(address, bye().encode());

        // Waiting for the RTCP packet, which was sent after the RTP one, gives the RTP packet time
        // to go through the pipeline, so the empty queue means it was dropped.
        assertNotNull(rtcp.poll(5, TimeUnit.SECONDS));
        assertTrue(rtp.isEmpty());
    }
}
