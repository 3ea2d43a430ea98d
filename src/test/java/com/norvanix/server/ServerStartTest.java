package com.norvanix.server;

import static org.junit.Assert.assertNotNull;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Starts the server as its main does, with the settings in conf/, and does one WebSocket round
 * trip on the loopback listener: a "connection" frame is answered with "getVersion".
 */
public class ServerStartTest {

    @Test
    public void connectionFrameIsAnsweredWithVersion() throws Exception {
        if (System.getProperty("com.norvanix.fms.AppHome") == null) {
            System.setProperty("com.norvanix.fms.AppHome", System.getProperty("user.dir"));
        }
        Server.main(new String[0]);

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
    }
}
