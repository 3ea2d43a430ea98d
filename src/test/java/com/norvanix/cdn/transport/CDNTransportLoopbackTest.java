/*
 * Runs two transport nodes in one JVM on loopback and checks that an outbound WebSocket from node
 * B makes node A report a new connection, then that a NodeRefresh crosses in each direction. Node
 * A gets a server factory and listens on a free port; node B gets none and only dials that port.
 * Listeners on each side push what arrives into blocking queues. The test thread polls them with
 * timeouts, so a lost message fails the test instead of hanging it, and the 20 s test timeout
 * bounds the whole run.
 */
package com.norvanix.cdn.transport;

import com.norvanix.cdn.config.CDNConfig;
import com.norvanix.cdn.config.CDNRole;
import com.norvanix.cdn.message.CDNMessage;
import com.norvanix.cdn.message.NodeRefresh;
import com.norvanix.cdn.security.CDNSecurityService;
import com.norvanix.cdn.util.CDNResolveService;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.junit.After;
import org.junit.Assert;
import org.junit.Test;

/**
 * Two CDN nodes on loopback: node B opens its outbound WebSocket to node A's CDN listener
 * (WSPipelineFactory / WSServerHandler) the way CDNNodes' initiator does, A learns the new connection, and node messages travel both
 * ways as JSON frames.
 */
public class CDNTransportLoopbackTest {
    /**
     * The Netty factories are fields so tearDown can release their thread pools even when the test
     * fails midway; each stays null until it is created.
     */
    private NioServerSocketChannelFactory serverFactory;
    private NioClientSocketChannelFactory clientFactoryA;
    private NioClientSocketChannelFactory clientFactoryB;

    /**
     * Both nodes get the same address, role and settings; only the factories differ, and the port
     * is the one node A listens on.
     */
    private static CDNConfig config(NioServerSocketChannelFactory server, NioClientSocketChannelFactory client, int port) {
        return new CDNConfig(server, client, new InetSocketAddress("127.0.0.1", port), CDNRole.EDGE, "127.0.0.1",
                2000, 6000, 1000, 3, 1000, -1, 60000, false, null, null,
                Collections.<String>emptyList(), Collections.<String>emptyList(), false);
    }

    private static NioClientSocketChannelFactory clientFactory() {
        return new NioClientSocketChannelFactory(Executors.newCachedThreadPool(), Executors.newCachedThreadPool());
    }

    @After
    public void tearDown() {
        // Releases the client factories before the server one; the null checks skip any factory
        // the test never got to create.
        if (clientFactoryB != null) clientFactoryB.releaseExternalResources();
        if (clientFactoryA != null) clientFactoryA.releaseExternalResources();
        if (serverFactory != null) serverFactory.releaseExternalResources();
    }

    @Test(timeout = 20000)
    public void nodeConnectsAndRefreshesTravelBothWays() throws Exception {
        int port;
        // Binding port 0 makes the system pick a free port; the socket closes at once so node A
        // can bind the same number.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        serverFactory = new NioServerSocketChannelFactory(Executors.newCachedThreadPool(), Executors.newCachedThreadPool());
        clientFactoryA = clientFactory();
        clientFactoryB = clientFactory();
        CDNResolveService resolve = new CDNResolveService(false);

        // node A: listens for other nodes
        CDNConfig cfgA = config(serverFactory, clientFactoryA, port);
        CDNTransport nodeA = new CDNTransport(cfgA, resolve,
                new CDNSecurityService(cfgA.getAllowedIps(), (name, ids) -> { }));
        BlockingQueue<IConnection> learned = new ArrayBlockingQueue<>(4);
        BlockingQueue<CDNMessage> receivedByA = new ArrayBlockingQueue<>(4);
        // The message listener is attached before the connection is queued, so a message that
        // arrives right after the test thread sees the connection still reaches receivedByA.
        nodeA.addListener(connection -> {
            ((Connection) connection).addListener(new IConnectionListener() {
                @Override
                public void onStateChange(IConnection c) {
                }

                @Override
                public void onMessage(CDNMessage cdnMessage) {
                    receivedByA.add(cdnMessage);
                }
            });
            learned.add(connection);
        });
        nodeA.init(cfgA);

        // node B: no listener of its own, only the outbound side towards A's port
        CDNConfig cfgB = config(null, clientFactoryB, port);
        CDNTransport nodeB = new CDNTransport(cfgB, resolve,
                new CDNSecurityService(cfgB.getAllowedIps(), (name, ids) -> { }));
        // as CDNNodes' connection initiator does: create the connection, then connect its outbound
        IConnection toA = nodeB.getOrCreateConnection("127.0.0.1");
        BlockingQueue<CDNMessage> receivedByB = new ArrayBlockingQueue<>(4);
        ((Connection) toA).addListener(new IConnectionListener() {
            @Override
            public void onStateChange(IConnection c) {
            }

            @Override
            public void onMessage(CDNMessage cdnMessage) {
                receivedByB.add(cdnMessage);
            }
        });

        toA.getOutbound().connect();

        // Node A's callback runs on a Netty thread; the poll blocks the test until it fires or 10
        // s pass. The connection id is the peer's address, here the loopback address.
        IConnection fromB = learned.poll(10, TimeUnit.SECONDS);
        Assert.assertNotNull("node A did not learn node B", fromB);
        Assert.assertEquals("127.0.0.1", fromB.getId());
        long end = System.currentTimeMillis() + 10000;
        // Connecting is asynchronous, so the test checks every 20 ms for up to 10 s before sending
        // over the outbound side.
        while (!toA.isOutboundConnected() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        Assert.assertTrue(toA.isOutboundConnected());

        NodeRefresh refresh = new NodeRefresh();
        refresh.setNodes(Collections.singleton("127.0.0.1"));
        toA.send(refresh);
        CDNMessage atA = receivedByA.poll(10, TimeUnit.SECONDS);
        Assert.assertTrue("A got " + atA, atA instanceof NodeRefresh);
        Assert.assertEquals(refresh.getNodes(), ((NodeRefresh) atA).getNodes());

        // A answers over the inbound socket B opened
        fromB.send(new NodeRefresh());
        CDNMessage atB = receivedByB.poll(10, TimeUnit.SECONDS);
        Assert.assertTrue("B got " + atB, atB instanceof NodeRefresh);
        // The reply was built with no nodes set, and that null survives the trip as a JSON frame.
        Assert.assertNull(((NodeRefresh) atB).getNodes());
    }
}
