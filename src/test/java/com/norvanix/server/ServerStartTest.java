package com.norvanix.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

import com.norvanix.sdk.setting.Settings;

/**
 * Starts the server once as its main does, with the settings in conf/, then drives its loopback
 * front ends: the WebSocket listener (8080) and the REST API on the HTTP listener (8081).
 */
public class ServerStartTest {

    @BeforeClass
    public static void startServer() throws Exception {
        if (System.getProperty("com.norvanix.fms.AppHome") == null) {
            System.setProperty("com.norvanix.fms.AppHome", System.getProperty("user.dir"));
        }
        Server.main(new String[0]);
    }

    /** Opens a WebSocket, sends a "connection" frame and waits for its "getVersion" answer. */
    private static WebSocket connect() throws Exception {
        BlockingQueue<String> frames = new LinkedBlockingQueue<>();
        WebSocket ws = HttpClient.newHttpClient().newWebSocketBuilder()
                .buildAsync(URI.create("ws://127.0.0.1:8080/"), new WebSocket.Listener() {
                    @Override
                    public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
                        frames.add(data.toString());
                        webSocket.request(1);
                        return null;
                    }
                }).get(10, TimeUnit.SECONDS);
        ws.sendText("{\"message\":\"connection\",\"data\":[{\"appKey\":\"defaultApp\",\"mediaProviders\":[\"WebRTC\"]}]}", true)
                .get(10, TimeUnit.SECONDS);

        // Pings from the keep-alive may come first.
        String frame;
        do {
            frame = frames.poll(20, TimeUnit.SECONDS);
            assertNotNull("no getVersion answer to the connection frame", frame);
        } while (!frame.contains("\"getVersion\""));
        return ws;
    }

    @Test
    public void connectionFrameIsAnsweredWithVersion() throws Exception {
        connect().sendClose(WebSocket.NORMAL_CLOSURE, "").get(10, TimeUnit.SECONDS);
    }

    /** With REST auth on, a POST without credentials is refused before any controller runs. */
    @Test
    public void restWithoutCredentialsIsRefused() throws Exception {
        HttpResponse<String> response = postRest("/rest-api/connection/find_all");
        assertEquals(401, response.statusCode());
        assertTrue(response.headers().firstValue("WWW-Authenticate").isPresent());
    }

    private static HttpResponse<String> postRest(String path) throws Exception {
        return HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create("http://127.0.0.1:8081" + path))
                        .timeout(Duration.ofSeconds(10))
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString("{}")).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    /** A REST POST reaches RestConnectionController through HttpServerHandler and lists the WebSocket client. */
    @Test
    public void restFindAllListsTheWebSocketConnection() throws Exception {
        WebSocket ws = connect();
        Settings.DISABLE_REST_AUTH.setValue(true);
        try {
            HttpResponse<String> response = postRest("/rest-api/connection/find_all");
            assertEquals(200, response.statusCode());
            assertEquals("application/json", response.headers().firstValue("Content-Type").orElse(""));
            assertTrue(response.body(), response.body().startsWith("[") && response.body().contains("\"WebRTC\""));
        } finally {
            Settings.DISABLE_REST_AUTH.setValue(null);
            ws.sendClose(WebSocket.NORMAL_CLOSURE, "").get(10, TimeUnit.SECONDS);
        }
    }
}
