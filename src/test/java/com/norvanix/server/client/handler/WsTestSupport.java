/*
 * Gives the tests a running server and WebSocket clients that share a set of static ports.
 * createHome picks the ports from a base number and records the HTTP, ws and wss ones in static
 * fields. It also points the AppHome property at the new home, and start then installs the test
 * licence and runs Server.main. addApp builds its hook URL from the recorded HTTP port, and each
 * Client connects to the recorded ws or wss port, so both must come after createHome.
 */
package com.norvanix.server.client.handler;

import static org.junit.Assert.assertNotNull;

import com.norvanix.persistence.service.ServerAppService;
import com.norvanix.server.Server;
import com.norvanix.server.commons.model.ServerApp;
import com.norvanix.server.license.TestLicence;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import org.apache.commons.io.FileUtils;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Starts Server.main behind the test licence double from a copy of conf/ whose listeners and port
 * ranges are moved (so the shipped conf stays untouched when the test adds apps), and drives it
 * with the JDK's WebSocket client.
 */
public final class WsTestSupport {
    public static final ObjectMapper JSON = new ObjectMapper();
    /** A browser's video offer (ICE credentials, DTLS fingerprint, VP8 and H264). */
    public static final String OFFER = "v=0\r\no=- 4006078994 4006078994 IN IP4 0.0.0.0\r\ns=-\r\nt=0 0\r\n"
            + "a=group:BUNDLE 0\r\na=msid-semantic:WMS *\r\n"
            + "m=video 59801 UDP/TLS/RTP/SAVPF 97 99\r\nc=IN IP4 127.0.0.1\r\na=sendrecv\r\na=mid:0\r\n"
            + "a=msid:c3aa41de-5f8f-463e-9def-933948333c46 9d7ac875-5061-4a42-9e74-68d016696b4b\r\n"
            + "a=rtcp:9 IN IP4 0.0.0.0\r\na=rtcp-mux\r\na=ssrc:4201570201 cname:e3aea673\r\n"
            + "a=rtpmap:97 VP8/90000\r\na=rtcp-fb:97 nack\r\na=rtcp-fb:97 nack pli\r\n"
            + "a=rtpmap:99 H264/90000\r\na=rtcp-fb:99 nack pli\r\n"
            + "a=fmtp:99 level-asymmetry-allowed=1;packetization-mode=1;profile-level-id=42001f\r\n"
            + "a=candidate:1 1 udp 2130706431 127.0.0.1 59801 typ host\r\na=end-of-candidates\r\n"
            + "a=ice-ufrag:rBNT\r\na=ice-pwd:PuFY5mXfEc05ZvwVBiwv6Y\r\n"
            + "a=fingerprint:sha-256 D7:64:9C:22:D2:FF:A2:6D:81:B9:9F:94:D5:32:EF:79:6A:30:D7:85:E4:8C:68:81:30:61:E3:8B:A3:C1:B3:1F\r\n"
            + "a=setup:actpass\r\n";

    /**
     * Set by createHome and read by addApp and Client; they stay 0 until createHome has run.
     */
    static int httpPort;
    static int wsPort;
    static int wssPort;

    private WsTestSupport() {
    }

    /** Listeners at base, base+1 (ws), base+2 (wss)...; media and ICE ports from rangeBase. */
    public static void startServer(int base, int rangeBase) throws Exception {
        createHome(base, rangeBase);
        start();
    }

    /** A copy of conf/ with the ports moved, made the AppHome; returns it. */
    public static Path createHome(int base, int rangeBase) throws Exception {
        // Each call makes a new temporary directory and changes only the copy under it, so conf/
        // in the working directory is left as it is.
        Path home = Files.createTempDirectory("wshome");
        FileUtils.copyDirectory(Paths.get("conf").toFile(), home.resolve("conf").toFile());
        StringBuilder props = new StringBuilder("\n");
        String[] listeners = {"http_port", "ws_port", "wss_port", "https_port", "rtmp_port", "rtmfp_port", "rtsp_port",
                "flash_policy_port", "turn_port", "cli_port", "cli_v2_port", "cdn_port", "frep_port", "hls_http_port",
                "hls_https_port", "wcsoam_port", "rmi_port"};
        for (int i = 0; i < listeners.length; i++) {
            // Each listener gets base plus its index in the array: with base 20360, http_port is
            // 20360, ws_port 20361, wss_port 20362 and rmi_port, the 17th, 20376.
            props.append(listeners[i]).append('=').append(base + i).append('\n');
        }
        // Two blocks of 100 ports follow rangeBase: with 44800, port_from to port_to is 44800 to
        // 44899 and the media range is 44900 to 44999.
        props.append("port_from=").append(rangeBase).append("\nport_to=").append(rangeBase + 99).append('\n')
                .append("media_port_from=").append(rangeBase + 100).append("\nmedia_port_to=").append(rangeBase + 199).append('\n');
        Files.write(home.resolve("conf/norvanix.properties"), props.toString().getBytes(), StandardOpenOption.APPEND);
        httpPort = base;
        wsPort = base + 1;
        wssPort = base + 2;
        // Set before start runs, so Server.main finds this home; the property then stays set for
        // the rest of the JVM.
        System.setProperty("com.norvanix.fms.AppHome", home.toString());
        return home;
    }

    public static void start() throws Exception {
        TestLicence.install();
        Server.main(new String[0]);
    }

    /** Adds an app as the CLI does: its key, the built-in hook app at /apps/{path}, its handler and REST methods. */
    public static void addApp(String key, String hookApp, String handler, String callback, String... restMethods) {
        // The hook URL uses httpPort, so this must run after createHome; the key fills both of
        // ServerApp's first two arguments.
        ServerAppService.getInstance().create(new ServerApp(key, key,
                "http://127.0.0.1:" + httpPort + "/apps/" + hookApp, handler, callback));
        for (String method : restMethods) {
            ServerAppService.getInstance().addRestMethod(key, method);
        }
    }

    /** One WebSocket client: the frames it received, in order. */
    public static final class Client {
        /**
         * Filled on the socket listener's thread and drained by expect on the test thread; the
         * blocking queue hands frames across and lets expect wait for them.
         */
        final BlockingQueue<JsonNode> frames = new LinkedBlockingQueue<>();
        /** The reason of the server's close frame. */
        public final java.util.concurrent.CompletableFuture<String> closed = new java.util.concurrent.CompletableFuture<>();
        final WebSocket ws;

        public Client(boolean secure, String connectionJson) throws Exception {
            this(secure, connectionJson, true);
        }

        /** Opens the WebSocket and sends the connection frame; waits for its getVersion answer if asked. */
        public Client(boolean secure, String connectionJson, boolean expectVersion) throws Exception {
            HttpClient.Builder http = HttpClient.newBuilder();
            if (secure) {
                // conf/wss.jks holds a self-signed certificate
                SSLContext ssl = SSLContext.getInstance("TLS");
                ssl.init(null, new javax.net.ssl.TrustManager[]{new javax.net.ssl.X509TrustManager() {
                    public void checkClientTrusted(java.security.cert.X509Certificate[] c, String a) {
                    }

                    public void checkServerTrusted(java.security.cert.X509Certificate[] c, String a) {
                    }

                    public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                        return new java.security.cert.X509Certificate[0];
                    }
                }}, null);
                http.sslContext(ssl);
                System.setProperty("jdk.internal.httpclient.disableHostnameVerification", "true");
            }
            String url = secure ? "wss://127.0.0.1:" + wssPort + "/" : "ws://127.0.0.1:" + wsPort + "/";
            StringBuilder text = new StringBuilder();
            ws = http.build().newWebSocketBuilder().buildAsync(URI.create(url), new WebSocket.Listener() {
                @Override
                public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
                    // A message can arrive in several parts; they are collected until the part
                    // marked last, then parsed as one JSON frame, and the buffer is cleared for
                    // the next message.
                    text.append(data);
                    if (last) {
                        try {
                            frames.add(JSON.readTree(text.toString()));
                        } catch (Exception e) {
                            throw new IllegalStateException(e);
                        }
                        text.setLength(0);
                    }
                    // The JDK client hands over the next message part only after it is requested;
                    // without this call the listener would stop receiving after the first part.
                    webSocket.request(1);
                    return null;
                }

                @Override
                public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
                    closed.complete(reason);
                    return null;
                }
            }).get(10, TimeUnit.SECONDS);
            // The connection frame is always the first message on the socket; with expectVersion
            // set, the constructor then blocks until a getVersion frame arrives and drops any
            // other frames before it.
            send("connection", connectionJson);
            if (expectVersion) {
                expect("getVersion");
            }
        }

        public void send(String message, String argumentJson) throws Exception {
            // argumentJson goes into the data array unchanged, so it must already be valid JSON.
            // Waiting on the send keeps at most one send outstanding, as the JDK client requires,
            // and fails after 10 seconds.
            ws.sendText("{\"message\":\"" + message + "\",\"data\":[" + argumentJson + "]}", true).get(10, TimeUnit.SECONDS);
        }

        /** The first argument of the next frame of that name; frames of other names before it are passed over. */
        public JsonNode expect(String message) throws Exception {
            while (true) {
                JsonNode frame = frames.poll(20, TimeUnit.SECONDS);
                assertNotNull("no " + message + " frame", frame);
                // Frames with another message name are dropped here, so later expect calls never
                // see them; a 20-second wait with no frame fails the assertion above.
                if (message.equals(frame.path("message").getTextValue())) {
                    // path never returns null, so a frame without a data array yields a missing
                    // node rather than an exception.
                    return frame.path("data").path(0);
                }
            }
        }

        public void close() throws Exception {
            // Sends a normal close (code 1000) with an empty reason and waits only until that
            // frame is sent, not for the server's reply.
            ws.sendClose(WebSocket.NORMAL_CLOSURE, "").get(10, TimeUnit.SECONDS);
        }
    }
}
