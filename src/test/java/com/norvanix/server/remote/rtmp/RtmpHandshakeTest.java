/*
 * Runs real Netty client and server pipelines over loopback sockets to check RTMP traffic end to
 * end. In the first test, handlers on the I/O threads hand each received message to a blocking
 * queue, and the test thread polls that queue with a timeout. The second test builds the client
 * TLS handler through RtmpPipelineFactory and checks whether its handshake with a local TLS-only
 * server succeeds for a given URL host. Each test binds to port 0 for a free port and connects to
 * the address actually bound. In finally, each test closes the listener before releasing the
 * bootstraps' thread pools.
 */
package com.norvanix.server.remote.rtmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.norvanix.server.rtmp.rtmp.RtmpDecoder;
import com.norvanix.server.rtmp.rtmp.RtmpEncoder;
import com.norvanix.server.rtmp.rtmp.RtmpMessage;
import com.norvanix.server.rtmp.rtmp.client.RtmpOptions;
import com.norvanix.server.rtmp.rtmp.message.CommandMessage;
import com.norvanix.server.rtmp.rtmp.server.ServerHandshaker;
import com.norvanix.server.ws.certificates.SslContextManager;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.jboss.netty.handler.ssl.SslHandler;
import org.junit.Test;

/**
 * A client pipeline (handshaker, chunk codec) talks to a server pipeline over a local socket: once
 * both handshakes are done the client's connect command reaches the server and the answer comes
 * back.
 */
public class RtmpHandshakeTest {

    @Test
    public void connectCommandCrossesHandshakeBothWays() throws Exception {
        // Handlers run on Netty worker threads, so received messages cross to the test thread
        // through thread-safe queues rather than plain fields.
        BlockingQueue<RtmpMessage> serverReceived = new LinkedBlockingQueue<>();
        BlockingQueue<RtmpMessage> clientReceived = new LinkedBlockingQueue<>();

        ServerBootstrap server = new ServerBootstrap(new NioServerSocketChannelFactory(Executors.newCachedThreadPool(), Executors.newCachedThreadPool()));
        server.setPipelineFactory(() -> Channels.pipeline(new ServerHandshaker(), new RtmpDecoder(), new RtmpEncoder(),
                new SimpleChannelUpstreamHandler() {
                    @Override
                    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
                        serverReceived.add((RtmpMessage) e.getMessage());
                        // Every message the server gets is answered with the same _result whose
                        // first argument is "ok"; the client side collects whatever comes back.
                        ctx.getChannel().write(new CommandMessage("_result", 1, null, "ok"));
                    }
                }));
        // Port 0 lets the system pick a free port; the client later connects to
        // listening.getLocalAddress() and so finds that port.
        Channel listening = server.bind(new InetSocketAddress("127.0.0.1", 0));

        RtmpOptions options = new RtmpOptions("127.0.0.1", 0, "live", "stream", PublisherRole.PUBLISHER, null, false);
        ClientBootstrap client = new ClientBootstrap(new NioClientSocketChannelFactory(Executors.newCachedThreadPool(), Executors.newCachedThreadPool()));
        client.setPipelineFactory(() -> Channels.pipeline(new RtmpHandshaker(options), new RtmpDecoder(), new RtmpEncoder(),
                new SimpleChannelUpstreamHandler() {
                    @Override
                    public void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e) {
                        // The connect command is written as soon as the socket opens; the
                        // assertions only need it to reach the server's last handler within five
                        // seconds.
                        ctx.getChannel().write(new CommandMessage("connect", 1, options.getConnectParams()));
                    }

                    @Override
                    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
                        clientReceived.add((RtmpMessage) e.getMessage());
                    }
                }));
        try {
            client.connect(listening.getLocalAddress()).awaitUninterruptibly();

            // poll returns null after five seconds, so a stalled handshake fails assertNotNull
            // instead of hanging the test.
            CommandMessage connect = (CommandMessage) serverReceived.poll(5, TimeUnit.SECONDS);
            assertNotNull(connect);
            assertEquals("connect", connect.getName());
            CommandMessage result = (CommandMessage) clientReceived.poll(5, TimeUnit.SECONDS);
            assertNotNull(result);
            assertEquals("ok", result.getArgument(0));
        } finally {
            // Closing the listening channel first stops new accepts; releaseExternalResources then
            // shuts down the cached thread pools each bootstrap was given.
            listening.close().awaitUninterruptibly();
            client.releaseExternalResources();
            server.releaseExternalResources();
        }
    }

    /**
     * An rtmps connection takes the server's certificate only when it names the host of the URL:
     * the local server's certificate (conf/wss.jks) names 127.0.0.1 and localhost, not 127.0.0.2.
     */
    @Test
    public void secureConnectionChecksTheHostOfTheUrl() throws Exception {
        ServerBootstrap server = new ServerBootstrap(new NioServerSocketChannelFactory(Executors.newCachedThreadPool(), Executors.newCachedThreadPool()));
        server.setPipelineFactory(() -> {
            // A new SSLEngine is made for each accepted connection, since one engine carries a
            // single TLS session; the pipeline holds only the SslHandler, so nothing past the TLS
            // handshake is served.
            javax.net.ssl.SSLEngine engine = SslContextManager.getInstance().getServerContext().createSSLEngine();
            engine.setUseClientMode(false);
            return Channels.pipeline(new SslHandler(engine));
        });
        Channel listening = server.bind(new InetSocketAddress("127.0.0.1", 0));
        int port = ((InetSocketAddress) listening.getLocalAddress()).getPort();
        ClientBootstrap client = new ClientBootstrap(new NioClientSocketChannelFactory(Executors.newCachedThreadPool(), Executors.newCachedThreadPool()));
        try {
            assertTrue(handshake(client, listening, "rtmps://127.0.0.1:" + port + "/live"));
            assertFalse(handshake(client, listening, "rtmps://127.0.0.2:" + port + "/live"));
        } finally {
            listening.close().awaitUninterruptibly();
            client.releaseExternalResources();
            server.releaseExternalResources();
        }
    }

    /** Runs the TLS handshake of the rtmps pipeline made for the URL against the listening server. */
    private static boolean handshake(ClientBootstrap client, Channel listening, String url) throws Exception {
        // Null arguments are enough here because only the pipeline's TLS handler is used.
        RtmpConnection connection = new RtmpConnection(null, new URI(url), "stream", null, PublisherRole.PUBLISHER);
        // Takes the handler registered under the name "ssl", so the test checks the engine
        // RtmpPipelineFactory sets up for this URL rather than one the test makes itself.
        SslHandler ssl = (SslHandler) new RtmpPipelineFactory(connection).getPipeline().get("ssl");
        // The same ClientBootstrap serves both calls; replacing its pipeline factory gives each
        // connection only this URL's handler.
        client.setPipelineFactory(() -> Channels.pipeline(ssl));
        Channel channel = client.connect(listening.getLocalAddress()).awaitUninterruptibly().getChannel();
        try {
            // Starts the TLS handshake explicitly and waits for it; isSuccess is false when the
            // client rejects the server's certificate, and the finally closes the channel either
            // way so the next call starts on a new connection.
            return ssl.handshake().awaitUninterruptibly().isSuccess();
        } finally {
            channel.close().awaitUninterruptibly();
        }
    }
}
