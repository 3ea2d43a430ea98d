/*
 * Starts the server in this JVM once, then opens 100 mock WebSocket connections to the local port
 * 8080. Each connection disconnects as soon as its session is ready and completes its own future.
 * The test then waits on every future in turn. A failure callback or a wait that runs out fails
 * the test.
 */
package com.norvanix.tests.websocket;

import com.norvanix.websocket.mock.MockWsConnection;
import com.norvanix.websocket.mock.MockWsListener;
import com.norvanix.server.Server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

public class WebSocketConnectionTest {

    @BeforeClass
    public static void startServer() throws IOException {
        // Runs once before any test; the server must already be listening when connections open.
        Server.main(new String[0]);
    }

    @Test
    public void testHundredConnections() throws Exception {
        List<CompletableFuture<Boolean>> listeners = new ArrayList<>();
        for (int i = 0; i < 100; i++) {
            CompletableFuture<Boolean> result = new CompletableFuture<>();
            listeners.add(result);
            new MockWsConnection("ws://127.0.0.1:8080/", new MockWsListener() {
                @Override
                public void onSessionReady(MockWsConnection connection) {
                    // Disconnecting before completing releases each connection before the test
                    // collects results.
                    connection.disconnect();
                    result.complete(true);
                }

                @Override
                public void onFailed() {
                    result.completeExceptionally(new RuntimeException("Connection failed"));
                }
            }).connect();
        }
        for (CompletableFuture<Boolean> future : listeners) {
            // Each wait is limited to 1000 ms; a timeout throws TimeoutException and onFailed
            // surfaces as ExecutionException, either failing the test.
            future.get(1000, TimeUnit.MILLISECONDS);
        }
    }
}
