/*
 * Keeps one outbound connection to a packet server alive and authenticates it with a signed
 * handshake. The constructor connects at once and blocks until that attempt resolves; on success
 * the client sends a handshake. Any failure, close or error moves the state to DISCONNECTED, which
 * schedules reconnect after a delay. Each reconnect discards the previous bootstrap and its thread
 * pools and builds new ones. Packets go out only while the state is CONNECTED, and dispose ends
 * the cycle for good.
 */
package com.norvanix.frep.client;

import com.norvanix.concurrent.NamingThreadFactory;
import com.norvanix.concurrent.TaskScheduler;
import com.norvanix.packet.AbstractPacket;
import com.norvanix.packet.handshake.HandshakePacket;
import com.norvanix.server.license.activation.ActivationData;
import com.norvanix.server.license.manager.LicenseManager;
import com.norvanix.server.license.manager.exception.NoValidLicenseFound;
import com.norvanix.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * FREP client
 */
public class FrepClient extends SimpleChannelUpstreamHandler {
    private static final Logger log = LoggerFactory.getLogger("FREPClient");

    /**
     * Passed as connectTimeoutMillis, so a connect attempt gives up after 2000 ms.
     */
    private final long connectTimeout = 2000L;
    private final boolean tcpNoDelay = true;
    /**
     * Delay handed to TaskScheduler each time the state becomes DISCONNECTED.
     */
    private final long reconnectDelay = 1000L;
    private final InetSocketAddress address;
    private final InetSocketAddress localAddress;
    private String authToken;

    private ClientBootstrap bootstrap;
    /**
     * The connect future's listener sets this, and it may run on a Netty I/O thread while other
     * threads read the field; volatile makes the write visible to them.
     */
    private volatile Channel channel = null;
    private ClientState state = ClientState.NEW;
    private ScheduledFuture reconnectTask = null;

    public FrepClient(InetSocketAddress address, InetSocketAddress localAddress, String authToken) {
        this.address = address;
        this.localAddress = localAddress;
        this.authToken = authToken;

        if (log.isDebugEnabled()) {
            log.debug("Init FREP client with remote address " + address);
        }
        connect();
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    /**
     * Runs from the scheduled task while the state is DISCONNECTED. The reset to NEW is needed so
     * that a new failure inside connect can move back to DISCONNECTED and schedule again; setState
     * would ignore a repeat of the same state.
     */
    private synchronized void reconnect() {
        bootstrap.releaseExternalResources();
        setState(ClientState.NEW);
        connect();
    }

    /**
     * Builds a fresh bootstrap with its own boss and worker pools and this object as the handler.
     * It then blocks the caller until the connect future resolves.
     */
    private synchronized void connect() {

        NioClientSocketChannelFactory channelFactory = new NioClientSocketChannelFactory(
                Executors.newCachedThreadPool(new NamingThreadFactory("FREP-Client-BOSS")),
                Executors.newCachedThreadPool(new NamingThreadFactory("FREP-Client")));
        bootstrap = new ClientBootstrap(channelFactory);
        bootstrap.setOption("connectTimeoutMillis", connectTimeout);
        bootstrap.setOption("tcpNoDelay", tcpNoDelay);
        bootstrap.setOption("localAddress", localAddress);
        bootstrap.setPipelineFactory(new ClientPipelineFactory(this));

        // Connecting to remote server
        ChannelFuture channelFuture = bootstrap.connect(address);
        if (log.isDebugEnabled()) {
            log.debug("Connect in progress " + this);
        }

        // The listener runs when the future resolves. The latch makes connect wait for it, so the
        // state check below sees its outcome.
        final CountDownLatch connectFlag = new CountDownLatch(1);
        channelFuture.addListener(future -> {
            if (log.isDebugEnabled()) {
                log.debug("Connect's future returned " + this);
            }
            if (future.isSuccess()) {
                if (log.isDebugEnabled()) {
                    log.debug("Connect success " + this);
                }
                channel = future.getChannel();
            } else {
                if (log.isDebugEnabled()) {
                    log.debug("Connect failed " + this);
                }
                setState(ClientState.DISCONNECTED);
            }

            connectFlag.countDown();
        });

        try {
            if (log.isDebugEnabled()) {
                log.debug("Wait for establishment " + this);
            }
            // Waits with no time limit of its own; the connectTimeoutMillis option bounds how long
            // the future can stay pending.
            connectFlag.await();
        } catch (InterruptedException e) {
            if (log.isDebugEnabled()) {
                log.debug("Connection interrupted " + this);
            }
            // An interrupt aborts connect with an unchecked exception, which propagates from the
            // constructor or from the scheduled reconnect.
            throw new RuntimeException("Interrupted while waiting for streaming connection to arrive.");
        }

        // DISCONNECTED here means the listener saw a failure, so a reconnect is already scheduled.
        if (ClientState.DISCONNECTED.equals(getState())) {
            if (channel != null) {
                channel.close();
            }
        } else {
            // This must come before the handshake: send writes only in the CONNECTED state and
            // would otherwise drop the handshake silently.
            setState(ClientState.CONNECTED);

            if (log.isDebugEnabled()) {
                log.debug("Started handshake for " + this);
            }
            try {
                sendHandshake();
            } catch (Exception e) {
                // Any handshake error, including a missing activation, closes the channel and
                // schedules a reconnect through DISCONNECTED.
                log.error("Failed to send handshake message");
                channel.close();
                setState(ClientState.DISCONNECTED);
            }
        }
    }

    /**
     * The server recomputes this digest in the same order with its own key, so the handshake is
     * accepted only when token and key match. A null auth token throws here and lands in the
     * caller's catch.
     */
    private void sendHandshake() throws Exception {
        // Signature is SHA-256 over node id, hostname and auth token
        MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
        ActivationData activationData = LicenseManager.getInstance().getActivationData();
        if (activationData == null) {
            throw new NoValidLicenseFound("No valid license found: the server is not activated");
        }
        String nodeId = activationData.getHardwareId();
        String hostname = Utils.discoverHostName();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bos.write(nodeId.getBytes(StandardCharsets.UTF_8));
        bos.write(hostname.getBytes(StandardCharsets.UTF_8));
        bos.write(authToken.getBytes(StandardCharsets.UTF_8));
        bos.close();
        messageDigest.reset();
        byte[] signatureBytes = messageDigest.digest(bos.toByteArray());
        send(new HandshakePacket(nodeId, hostname, signatureBytes));
    }

    /**
     * A repeat of the current state is ignored, so a second close or error event while already
     * DISCONNECTED does not schedule a second reconnect. After DISPOSED every change is ignored.
     */
    private void setState(ClientState newState) {
        if (state.equals(newState) || state.equals(ClientState.DISPOSED)) {
            return;
        }
        this.state = newState;
        if (newState.equals(ClientState.DISCONNECTED)) {
            this.reconnectTask = TaskScheduler.schedule(this::reconnect, reconnectDelay);
        }
    }

    public ClientState getState() {
        return state;
    }

    /**
     * Outside CONNECTED the packet is discarded without an error.
     */
    public void send(AbstractPacket<?> msg) throws IOException {
        if (state.equals(ClientState.CONNECTED)) {
            channel.write(msg);
        }
    }

    /**
     * Closes the channel and waits for it, cancels any pending reconnect, frees the pools, then
     * fixes the state at DISPOSED. A second call does nothing.
     */
    public synchronized void dispose() {
        if (!ClientState.DISPOSED.equals(state)) {
            if (channel != null) {
                channel.close().awaitUninterruptibly();
                channel = null;
            }
            if (reconnectTask != null) {
                reconnectTask.cancel(false);
            }
            bootstrap.releaseExternalResources();
            setState(ClientState.DISPOSED);
        }
    }

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
        log.info("Message received " + e);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) throws Exception {
        log.error("Exception caught", e.getCause());
        if (channel != null) {
            channel.close();
        } else {
            setState(ClientState.DISCONNECTED);
        }
    }

    @Override
    public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) {
        // Every close, including one from the remote side, moves to DISCONNECTED and so schedules
        // a reconnect, unless the client is already disconnected or disposed.
        setState(ClientState.DISCONNECTED);
    }

    @Override
    public String toString() {
        return "Client{" +
                "connectTimeout=" + connectTimeout +
                ", tcpNoDelay=" + tcpNoDelay +
                ", controllerAddress=" + address +
                ", localAddress=" + localAddress +
                ", ch=" + channel +
                ", state=" + state +
                '}';
    }

    public enum ClientState {
        NEW,
        PENDING,
        CONNECTED,
        DISCONNECTED,
        DISPOSED
    }
}
