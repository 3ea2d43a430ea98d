/*
 * Opens a TCP connection to an ICE component's STUN socket and checks that closing that socket
 * returns promptly. A Component is built for TCP on fixed port 30001. A Netty 3 client bound to
 * fixed port 30002 then connects to it through the mux pipeline, using the agent's STUN stack.
 */
package com.norvanix.tests.ice;

import com.norvanix.concurrent.NamingThreadFactory;
import com.norvanix.ice.Component;
import com.norvanix.ice.IceAgent;
import com.norvanix.ice.IceMediaStream;
import com.norvanix.ice.mux.MuxPipelineFactory;
import com.norvanix.media.test.mock.MockMediaClient;

import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.ice4j.Transport;
import org.ice4j.ice.KeepAliveStrategy;
import org.ice4j.ice.harvest.NorvanixHostCandidateHarvester;
import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.junit.Assert;
import org.junit.Test;

public class IceTcpConnectTest {

    @Test
    public void testTcpStunConnect() throws SocketException, InterruptedException, TimeoutException, ExecutionException {
        int componentPort = 30001;

        MockMediaClient mediaClient = new MockMediaClient("id");
        IceMediaStream stream = new IceMediaStream(new IceAgent("", mediaClient), "video");
        // Component number 1 of the "video" stream, given the port that the client connects to
        // below.
        Component component = new Component(1, stream, KeepAliveStrategy.ALL_SUCCEEDED, componentPort, mediaClient, Transport.TCP);

        int clientPort = 30002;
        ClientBootstrap bootstrap = new ClientBootstrap(new NioClientSocketChannelFactory(
            Executors.newCachedThreadPool(new NamingThreadFactory("TcpClient-BOSS-" + clientPort)),
            Executors.newCachedThreadPool(new NamingThreadFactory("TcpClient-" + clientPort))
        ));
        // Connection attempts give up after 10000 ms; the local address pins the client to port
        // 30002 on the same address the component uses.
        bootstrap.setOption("connectTimeoutMillis", 10000);
        bootstrap.setOption("localAddress", new InetSocketAddress(NorvanixHostCandidateHarvester.getStunLocalAddress(), clientPort));
        bootstrap.setPipelineFactory(new MuxPipelineFactory(new ClientHandler(), component.getParentStream().getParentAgent().getStunStack()));

        ChannelFuture connectFuture = bootstrap.connect(new InetSocketAddress(NorvanixHostCandidateHarvester.getStunLocalAddress(), componentPort));
        // Waits, without reacting to interrupts, until the connect succeeds, fails or times out,
        // then requires success.
        connectFuture.awaitUninterruptibly();
        Assert.assertTrue(connectFuture.isSuccess());

        CompletableFuture closeDone = new CompletableFuture();
        // The close runs on its own thread, so a close that blocks shows up as a TimeoutException
        // from get after 1000 ms instead of hanging the test.
        new Thread(new Runnable() {
            @Override
            public void run() {
                component.getStunSocket().close();
                closeDone.complete(true);
            }
        }).start();
        closeDone.get(1000, TimeUnit.MILLISECONDS);
    }

    /**
     * No-op upstream handler placed in the mux pipeline; the test needs only the connection, not
     * any data it receives.
     */
    class ClientHandler extends SimpleChannelUpstreamHandler {};

}
