/*
 * Load tests for subscribing to one directly published stream over mock WebSocket connections,
 * against a server started in-process once for the class. Each test publishes "test" and sends 100
 * playStream requests, either on one connection or on 100 connections. It waits on
 * CompletableFutures completed from the send listeners, then stops publishing and checks that no
 * streams or sessions remain. The class is marked @Ignore, so JUnit skips it.
 */
package com.norvanix.directpublish.test;

import com.norvanix.media.session.SessionManager;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.Server;
import com.norvanix.server.client.handler.wcs4.FlashStreamingHandler;
import com.norvanix.server.commons.rmi.data.impl.Stream;
import com.norvanix.concurrent.TaskScheduler;
import com.norvanix.websocket.mock.MockWsConnection;
import com.norvanix.websocket.mock.MockWsListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.BeforeClass;
import org.junit.Ignore;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.testng.Assert;

@Ignore
public class PlayManyStreamsTest {

    private static final Logger LOG = LoggerFactory.getLogger(PlayManyStreamsTest.class);

    @BeforeClass
    public static void startServer() throws IOException {
        // These are set before Server.main so the server starts with these values.
        Settings.SESSIONS_AUDITOR_INTERVAL.setValue(100);
        Settings.SESSIONS_AUDITOR_SESSION_TIMEOUT.setValue(100);
        Settings.WCS_AGENT_SESSION_CONNECT_TIMEOUT.setValue(1000);
        Server.main(new String[0]);
    }

    @Test
    public void testPlayOneConnection() throws Exception {
        Random r = new Random();
        String streamName = "test";
        DirectPublisher publisher = new DirectPublisher(streamName);
        // Waits on the publisher, bounded by SHORT_TIMEOUT_MS (6000 ms), before any subscriber
        // asks for the stream.
        publisher.waitForStatus(TestTimeouts.SHORT_TIMEOUT_MS);

        CompletableFuture done = new CompletableFuture();
        MockWsConnection wsConnection = new MockWsConnection("ws://127.0.0.1:8080/", new MockWsListener() {
            @Override
            public void onSessionReady(MockWsConnection connection) {
                // Counts send completions across all 100 requests; done completes only when the
                // count reaches 100, so the test waits for every send's listener, not just the
                // first.
                AtomicInteger subCount = new AtomicInteger(0);
                for (int i = 0; i < 100; i++) {
                    Stream stream = new Stream();
                    stream.setName(streamName);
                    stream.setPublished(false);
                    stream.setSdp(FlashStreamingHandler.defaultSubscribeFlashSDP);
                    // Each request gets its own random media session id even though all share one
                    // connection and one stream name.
                    stream.setMediaSessionId(UUID.randomUUID().toString());
                    connection.sendMessage("playStream", stream).addListener((future) -> {
                        if (subCount.incrementAndGet() >= 100) {
                            done.complete(true);
                        }
                    });
                }
            }

            @Override
            public void onFailed() {
                done.completeExceptionally(new Exception("Connection failed"));
            }
        });
        wsConnection.connect();
        // Throws TimeoutException if the 100 listeners have not all fired within 1000 ms, or
        // ExecutionException if onFailed ran first; either fails the test.
        done.get(1000, TimeUnit.MILLISECONDS);

        publisher.stopPublishing();
        wsConnection.disconnect();
        // The publisher stops and the connection closes before polling for no streams, and only
        // after that is the session count expected to be 0.
        WaitHelper.waitForNoStreams(TestTimeouts.SHORT_TIMEOUT_MS);
        SessionManager.getInstance().describeSessions();
        Assert.assertEquals(SessionManager.getInstance().getSessionCount(), 0);
    }

    @Test
    public void testPlayManyConnections() throws Exception {
        Random r = new Random();
        String streamName = "test";
        DirectPublisher publisher = new DirectPublisher(streamName);
        publisher.waitForStatus(TestTimeouts.SHORT_TIMEOUT_MS);

        List<MockWsConnection> connections = new ArrayList<>();
        // One future per connection, so a single failed or slow connection fails the whole test.
        List<CompletableFuture> handles = new ArrayList<>();
        for (int i = 0; i < 100; i++) {
            CompletableFuture done = new CompletableFuture();
            handles.add(done);
            MockWsConnection wsConnection = new MockWsConnection("ws://127.0.0.1:8080/", new MockWsListener() {
                @Override
                public void onSessionReady(MockWsConnection connection) {
                    Stream stream = new Stream();
                    stream.setName(streamName);
                    stream.setPublished(false);
                    stream.setSdp(FlashStreamingHandler.defaultSubscribeFlashSDP);
                    stream.setMediaSessionId(UUID.randomUUID().toString());
                    connection.sendMessage("playStream", stream).addListener((future) -> {
                        // nextInt(50) gives a delay of 0 to 49 ms, spreading the stopStream
                        // requests so that stops overlap with other connections' plays.
                        int msDelay = r.nextInt(50);
                        TaskScheduler.schedule(() -> {
                            connection.sendMessage("stopStream", stream);
                            done.complete(true);
                        }, msDelay);
                    });
                }

                @Override
                public void onFailed() {
                    done.completeExceptionally(new Exception("Connection failed"));
                }
            });
            connections.add(wsConnection);
            wsConnection.connect();
        }
        for (CompletableFuture h : handles) {
            // Futures are awaited in order, and each get allows 1000 ms from the moment it is
            // called, so futures that completed meanwhile return at once.
            h.get(1000, TimeUnit.MILLISECONDS);
        }

        publisher.stopPublishing();
        // Connections are closed only after every play has been stopped and its future completed.
        for (MockWsConnection connection : connections) {
            connection.disconnect();
        }
        WaitHelper.waitForNoStreams(TestTimeouts.SHORT_TIMEOUT_MS);
        SessionManager.getInstance().describeSessions();
        Assert.assertEquals(SessionManager.getInstance().getSessionCount(), 0);
    }

    @Test
    public void testPlayFireAndForget() throws Exception {
        Random r = new Random();
        String streamName = "test";
        DirectPublisher publisher = new DirectPublisher(streamName);
        publisher.waitForStatus(TestTimeouts.SHORT_TIMEOUT_MS);

        List<CompletableFuture> handles = new ArrayList<>();
        for (int i = 0; i < 100; i++) {
            CompletableFuture done = new CompletableFuture();
            handles.add(done);
            MockWsConnection wsConnection = new MockWsConnection("ws://127.0.0.1:8080/", new MockWsListener() {
                @Override
                public void onSessionReady(MockWsConnection connection) {
                    Stream stream = new Stream();
                    stream.setName(streamName);
                    stream.setPublished(false);
                    stream.setSdp(FlashStreamingHandler.defaultSubscribeFlashSDP);
                    stream.setMediaSessionId(UUID.randomUUID().toString());
                    connection.sendMessage("playStream", stream).addListener((future) -> {
                        int msDelay = r.nextInt(50);
                        TaskScheduler.schedule(() -> {
                            // No stopStream is sent here; the connection is dropped 0 to 49 ms
                            // after the play request is sent, and the final assertions still
                            // expect every stream and session to be gone.
                            connection.disconnect();
                            done.complete(true);
                        }, msDelay);
                    });
                }

                @Override
                public void onFailed() {
                    done.completeExceptionally(new Exception("Connection failed"));
                }
            });
            wsConnection.connect();
        }
        for (CompletableFuture h : handles) {
            // Allows 5000 ms per future, longer than the other tests.
            h.get(5000, TimeUnit.MILLISECONDS);
        }

        // There is no disconnect loop because each connection disconnected itself before
        // completing its future.
        publisher.stopPublishing();
        WaitHelper.waitForNoStreams(TestTimeouts.SHORT_TIMEOUT_MS);
        SessionManager.getInstance().describeSessions();
        Assert.assertEquals(SessionManager.getInstance().getSessionCount(), 0);
    }


}
