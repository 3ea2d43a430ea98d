/*
 * Outgoing side of an ICE-TCP socket. A Netty ClientBootstrap bound to the STUN local address and
 * the socket's port connects to one remote candidate, and the channel that results carries all
 * traffic. The mux pipeline decodes inbound data, and this handler passes every message to
 * StunTcpSocket.messageReceived. connect must succeed before send, the address getters or
 * attachRtpSession have a channel to act on; until then they log, return null or do nothing.
 */
package com.norvanix.ice.tcp;

import com.norvanix.concurrent.NamingThreadFactory;
import com.norvanix.ice.mux.MuxDecoder;
import com.norvanix.ice.mux.MuxEncoder;
import com.norvanix.ice.mux.MuxPipelineFactory;
import com.norvanix.ice.Component;
import com.norvanix.media.session.api.MediaSession;
import com.norvanix.media.session.handler.MediaDataHandler;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.srtp.MuxParams;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import org.ice4j.ice.harvest.NorvanixHostCandidateHarvester;
import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFactory;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.jboss.netty.channel.socket.oio.OioClientSocketChannelFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TcpClient extends SimpleChannelUpstreamHandler implements TcpTransport {
    private static final Logger log = LoggerFactory.getLogger("TcpClient");

    private final ClientBootstrap bootstrap;
    private final StunTcpSocket stunSocket;
    /**
     * Set by the connect listener on a Netty thread and read by callers on other threads, hence
     * volatile; it stays null after a failed connect.
     */
    private volatile Channel channel = null;

    public TcpClient(int localPort, Component component, StunTcpSocket stunSocket) {
        this.stunSocket = stunSocket;
        // Configure the client.
        ChannelFactory channelFactory;
        // ICE_TCP_NIO selects NIO with separate boss and worker pools, otherwise blocking OIO with
        // one pool; thread names carry the local port.
        if (Settings.ICE_TCP_NIO.getValue()) {
            channelFactory = new NioClientSocketChannelFactory(
                    Executors.newCachedThreadPool(new NamingThreadFactory("TcpClient-BOSS-" + localPort)),
                    Executors.newCachedThreadPool(new NamingThreadFactory("TcpClient-" + localPort)));
        } else {
            channelFactory = new OioClientSocketChannelFactory(Executors.newCachedThreadPool(
                    new NamingThreadFactory("TcpClient-" + localPort)));
        }
        bootstrap = new ClientBootstrap(channelFactory);
        // A connect attempt fails after 10000 ms, which bounds how long connect waits.
        bootstrap.setOption( "connectTimeoutMillis", 10000 );
        // Binds the same local port the passive server used, so the server must already be closed.
        bootstrap.setOption( "localAddress", new InetSocketAddress( NorvanixHostCandidateHarvester.getStunLocalAddress(), localPort ) );
        bootstrap.setOption("child.writeBufferHighWaterMark", Settings.ICE_TCP_CHANNEL_HIGH_WATER_MARK.getValue());
        bootstrap.setOption("child.writeBufferLowWaterMark", Settings.ICE_TCP_CHANNEL_LOW_WATER_MARK.getValue());
        // The pipeline's handler is this object, so decoded messages arrive in messageReceived
        // below.
        bootstrap.setPipelineFactory(new MuxPipelineFactory(this, component.getParentStream().getParentAgent().getStunStack()));
    }

    /**
     * Blocks the caller on a latch until the connect future completes, whether it succeeds or
     * fails. Failure and interruption are only logged and leave channel null, so callers see them
     * only as null addresses or refused sends later.
     */
    public void connect(String address, int port) {
        ChannelFuture future = bootstrap.connect(new InetSocketAddress(address, port));
        CountDownLatch connectLatch = new CountDownLatch(1);
        future.addListener(future1 -> {
            if (future1.isSuccess()) {
                channel = future1.getChannel();
            } else {
                log.error("Failed to connect to " + address + " port " + port);
            }
            connectLatch.countDown();
        });
        try {
            connectLatch.await();
        } catch (InterruptedException e) {
            log.error("Failed to connect to " + address + " port " + port + ", interrupted");
        }
    }

    /**
     * Forwards every decoded message, STUN or media, to the owning socket.
     */
    @Override public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
        stunSocket.messageReceived(ctx, e);
    }

    /**
     * Exceptions are only logged and are not passed further up the pipeline.
     */
    @Override public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) throws Exception {
        log.error("Got exception", e.getCause());
    }

    @Override
    public void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
        log.info("Channel connected " + ctx.getChannel().getRemoteAddress());
    }

    @Override
    public void send(Object packet) {
        if (channel != null) {
            channel.write(packet);
        } else {
            log.error("Failed to send, channel is not available");
        }
    }

    @Override
    public void close() {
        Integer id = 0;
        if (channel != null) {
            id = channel.getId();
            log.error("Close channel " + id);
            channel.close();
        }

        log.error("Release external resources, " + id);
        bootstrap.releaseExternalResources();
    }

    @Override
    public SocketAddress getRemoteAddress2() {
        return channel != null ? channel.getRemoteAddress() : null;
    }


    @Override public SocketAddress getLocalAddress2() {
        return channel != null ? channel.getLocalAddress() : null;
    }

    /**
     * Swaps the SRTP transformers into the mux decoder and encoder, found by their pipeline names;
     * a call before a successful connect has no effect.
     */
    @Override public void attachRtpSession(MediaSession mediaSession, MediaDataHandler mediaDataHandler, MuxParams muxParams) {
        if (channel != null) {
            MuxDecoder muxDecoder = (MuxDecoder) channel.getPipeline().get("mux_decoder");
            muxDecoder.setSrtpDecoder(muxParams.getRtpTransformer());
            muxDecoder.setSrtcpDecoder(muxParams.getRtcpTransformer());

            MuxEncoder muxEncoder = (MuxEncoder) channel.getPipeline().get("mux_encoder");
            muxEncoder.setRtpTransformer(muxParams.getRtpTransformer());
            muxEncoder.setRtcpTransformer(muxParams.getRtcpTransformer());
        }
    }
}
