/*
 * Runs two CDN managers in one process, an origin and an edge, on different loopback addresses
 * that share one free port. It checks by polling that the edge's view follows the origin as a
 * stream is published, access-listed and withdrawn. Each route the edge announces is queued. The
 * node helper builds the config and manager, await polls a condition until a deadline, and
 * routeNode turns a route lookup into the address of the node holding the stream. Two further
 * tests check node-state enforcement through NodeApi and, by reflection, the random stream pick of
 * a CDNLoadManager.
 */
package com.norvanix.cdn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norvanix.cdn.config.CDNConfig;
import com.norvanix.cdn.config.CDNRole;
import com.norvanix.cdn.node.CDNNodeState;
import com.norvanix.cdn.routing.IRoute;
import com.norvanix.cdn.routing.IRoutingTable;
import com.norvanix.cdn.stream.IStream;
import com.norvanix.rest.server.NodeApi;
import com.norvanix.sdk.setting.Settings;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.junit.Test;

/**
 * An origin and an edge, each a CDN manager as CdnService makes it, on two loopback addresses (a node's id is its
 * address, every node listens on the same CDN port): the edge joins through its point of entry, a stream published on
 * the origin gets a route on the edge and is announced to it, the origin's access list reaches the edge, and the route
 * goes when the stream does.
 */
public class CDNOriginEdgeTest {

    /**
     * The address given here is both where the node listens and, per the class comment, its id;
     * the origin passes an empty point of entry and the edge passes the origin's address.
     */
    private static ICDNManager node(CDNRole role, String ip, int port, String pointOfEntry, Set<IStream> streams,
                                    ICDNStreamsListener listener) {
        CDNConfig config = new CDNConfig(
                new NioServerSocketChannelFactory(Executors.newCachedThreadPool(), Executors.newCachedThreadPool()),
                new NioClientSocketChannelFactory(Executors.newCachedThreadPool(), Executors.newCachedThreadPool()),
                new InetSocketAddress(ip, port), role, pointOfEntry, 1000, 5000, 1000, 3, 500, -1, 1000, false,
                null, null, Collections.emptyList(), Collections.emptyList(), false, 5000L, false, 1000, false, 5000,
                5000, 1000, 1000, 1000, 1000, false, Settings.HLS_ABR_STREAM_NAME_SUFFIX.getValue(), false,
                false, 30, false, 30);
        // The streams supplier returns the live set the caller passed in, so each call sees
        // streams the test adds or removes later. The node-state supplier is fixed at
        // NEW_STREAMS_ALLOWED, and the per-stream access callback ignores its input.
        return CDNManagerFactory.createManager(config, () -> streams, () -> CDNNodeState.NEW_STREAMS_ALLOWED,
                (name, allowed) -> { }, listener);
    }

    /**
     * Checks the condition, then the clock, then sleeps 100 ms, so a condition that turns true
     * shortly after the 15 second deadline still fails with the given message as an
     * AssertionError.
     */
    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(what);
            }
            Thread.sleep(100);
        }
    }

    /**
     * Returns null when the manager computes no route, so callers can compare the result to an
     * address without a null check; checked exceptions are wrapped so the helper can be used
     * inside a BooleanSupplier.
     */
    private static String routeNode(ICDNManager manager, String stream) {
        try {
            IRoute route = manager.calculateRoute(stream, null, false);
            return route == null ? null : route.getNodeAddress();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test(timeout = 60000)
    public void streamPublishedOnTheOriginIsRoutedFromTheEdge() throws Exception {
        int port;
        // A server socket on port 0 gets a free port from the system and is closed at once, so
        // both nodes can bind that port on their own loopback addresses.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // A concurrent set because the origin's manager reads it through the supplier on its own
        // threads while the test thread changes it.
        Set<IStream> originStreams = ConcurrentHashMap.newKeySet();
        // The edge's listener adds each announced route here, so the test can wait for the
        // announcement with a time limit instead of polling.
        BlockingQueue<IRoute> announced = new LinkedBlockingQueue<>();
        ICDNManager origin = node(CDNRole.ORIGIN, "127.0.0.2", port, "", originStreams, r -> { });
        ICDNManager edge = node(CDNRole.EDGE, "127.0.0.3", port, "127.0.0.2", ConcurrentHashMap.newKeySet(),
                announced::add);

        // The edge counts as joined only once it lists the origin by address as ACTIVE, with role
        // ORIGIN and version "2.5"; any one of these differing keeps the wait going.
        await("the edge did not join the origin", () -> edge.getNodes().stream().anyMatch(n ->
                "127.0.0.2".equals(n.getId()) && "ACTIVE".equals(n.getGlobalState()) && "ORIGIN".equals(n.getRole())
                && "2.5".equals(n.getVersion())));

        IStream stream = IStream.createStream("cdn1", "", Collections.emptyList());
        // The stream goes into the supplied set before the event, so the origin finds it there
        // when it handles onStreamAvailable.
        originStreams.add(stream);
        origin.onStreamAvailable(stream);
        await("no route for cdn1 on the edge", () -> "127.0.0.2".equals(routeNode(edge, "cdn1")));
        // poll returns null if nothing is announced within 10 seconds, and the next line then
        // fails on the null rather than with an assertion message.
        IRoute route = announced.poll(10, TimeUnit.SECONDS);
        assertEquals("cdn1", route.getName());
        assertEquals("127.0.0.2", route.getNodeAddress());
        // cdn2 was never published, so the edge must not route it to the origin.
        assertFalse("an unknown stream has a route", "127.0.0.2".equals(routeNode(edge, "cdn2")));

        // Once the origin lists key1 for cdn1, any other key is refused; waiting for key2 to be
        // refused on the edge shows that the list arrived, and key1 is then checked to still be
        // allowed.
        origin.addACLEntries("cdn1", Collections.singleton("key1"));
        await("the origin's access list did not reach the edge", () -> !edge.allowedToPlay("cdn1", "key2"));
        assertTrue(edge.allowedToPlay("cdn1", "key1"));

        // The stream leaves the set before the unavailable event, mirroring the order used when it
        // was published.
        originStreams.remove(stream);
        origin.onStreamUnavailable(stream);
        await("the route of cdn1 stayed on the edge", () -> !"127.0.0.2".equals(routeNode(edge, "cdn1")));
    }

    /** The node's state is shown with no enforced state (REST show_state, CLI show-state), and an enforced one wins. */
    @Test
    public void nodeStateIsShownWithAndWithoutAnEnforcedOne() {
        // A new NodeApi with nothing enforced reports NEW_STREAMS_ALLOWED; enforcing PASSIVE
        // overrides that, and enforcing null clears the override.
        NodeApi api = new NodeApi();
        assertEquals(CDNNodeState.NEW_STREAMS_ALLOWED, api.getCDNNodeState());
        api.enforceCDNNodeState(CDNNodeState.PASSIVE);
        assertEquals(CDNNodeState.PASSIVE, api.getCDNNodeState());
        api.enforceCDNNodeState(null);
        assertEquals(CDNNodeState.NEW_STREAMS_ALLOWED, api.getCDNNodeState());
    }

    /** A load node's random pick of a stream to pull reaches the last of the available streams too. */
    @Test
    public void loadNodePicksTheLastStreamToo() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // The same positional settings as in node, but as an edge on its own loopback address with
        // no point of entry, used only to build the load manager.
        CDNConfig config = new CDNConfig(
                new NioServerSocketChannelFactory(Executors.newCachedThreadPool(), Executors.newCachedThreadPool()),
                new NioClientSocketChannelFactory(Executors.newCachedThreadPool(), Executors.newCachedThreadPool()),
                new InetSocketAddress("127.0.0.4", port), CDNRole.EDGE, "", 1000, 5000, 1000, 3, 500, -1, 1000, false,
                null, null, Collections.emptyList(), Collections.emptyList(), false, 5000L, false, 1000, false, 5000,
                5000, 1000, 1000, 1000, 1000, false, Settings.HLS_ABR_STREAM_NAME_SUFFIX.getValue(), false,
                false, 30, false, 30);
        // The manager's own stream supplier is empty, so the only streams it can pick are the two
        // routes added to its routing table by hand below.
        CDNLoadManager manager = new CDNLoadManager(config, Collections::emptySet, 1000, 1, 1, "", false, false, false,
                0, 1, 2, () -> CDNNodeState.NEW_STREAMS_ALLOWED, (name, allowed) -> { }, r -> { });
        // The private routing table is read by reflection, so renaming that field in
        // CDNLoadManager breaks this test with NoSuchFieldException.
        IRoutingTable routing = (IRoutingTable) field("routing").get(manager);
        routing.add(IStream.createStream("s1", "", Collections.emptyList()), "127.0.0.2");
        routing.add(IStream.createStream("s2", "", Collections.emptyList()), "127.0.0.2");
        Method pick = CDNLoadManager.class.getDeclaredMethod("getNextStreamName");
        pick.setAccessible(true);
        Field random = field("random");
        // The first stub makes nextInt return 0, the lowest index for any bound.
        random.set(manager, new Random() {
            @Override
            public int nextInt(int bound) {
                return 0;
            }
        });
        Object first = pick.invoke(manager);
        // The second stub returns bound - 1, the highest index nextInt can give. The two picks
        // must differ, which fails if the highest draw can never select the last of s1 and s2.
        random.set(manager, new Random() {
            @Override
            public int nextInt(int bound) {
                return bound - 1;
            }
        });
        assertFalse(first.equals(pick.invoke(manager)));
    }

    /**
     * Finds a declared, possibly private field of CDNLoadManager and opens it for get and set.
     */
    private static Field field(String name) throws NoSuchFieldException {
        Field field = CDNLoadManager.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
