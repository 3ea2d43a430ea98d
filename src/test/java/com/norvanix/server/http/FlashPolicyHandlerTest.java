/*
 * Binds only the policy handler on a loopback port, sends a policy request, and checks both the
 * reply and that the server closes the connection.
 */
package com.norvanix.server.http;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.junit.Test;

/**
 * A Flash player asking the policy listener for its socket policy gets the policy and the
 * connection is closed.
 */
public class FlashPolicyHandlerTest {

    @Test
    public void answersPolicyRequest() throws Exception {
        ServerBootstrap bootstrap = new ServerBootstrap(new NioServerSocketChannelFactory(
                Executors.newCachedThreadPool(), Executors.newCachedThreadPool()));
        bootstrap.setPipelineFactory(() -> Channels.pipeline(new FlashPolicyHandler()));
        // Port 0 lets the system pick a free port, which is then read back from the bound channel.
        Channel channel = bootstrap.bind(new InetSocketAddress("127.0.0.1", 0));
        try (Socket socket = new Socket("127.0.0.1", ((InetSocketAddress) channel.getLocalAddress()).getPort())) {
            socket.setSoTimeout(5000);
            // The request is terminated by a NUL byte.
            socket.getOutputStream().write("<policy-file-request/>\0".getBytes(StandardCharsets.US_ASCII));
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            // This loop ends only when the server closes the connection; if it never does, the
            // 5-second socket timeout fails the test.
            for (int b = in.read(); b >= 0; b = in.read()) {
                answer.write(b);
            }
            String policy = answer.toString("US-ASCII");
            assertTrue(policy, policy.contains("<allow-access-from domain=\"*\" to-ports=\"*\"/>"));
            assertTrue(policy.endsWith("\0"));
        } finally {
            channel.close().awaitUninterruptibly();
            // Releasing the bootstrap's resources shuts down the two thread pools created above.
            bootstrap.releaseExternalResources();
        }
    }
}
