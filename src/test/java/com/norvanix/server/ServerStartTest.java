package com.norvanix.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.management.ManagementFactory;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.rmi.registry.LocateRegistry;
import java.security.KeyStore;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.management.JMException;
import javax.management.ObjectName;

import org.junit.BeforeClass;
import org.junit.Test;

import com.norvanix.sdk.config.Config;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.commons.rmi.loadbalancing.LBNodeState;
import com.norvanix.server.commons.rmi.loadbalancing.impl.LBNode;
import com.norvanix.server.commons.rmi.operations.INodeApiRemote;
import com.norvanix.server.http.web.service.TokenService;
import com.norvanix.server.rtmfp.loadbalancing.NodeRequestHandler;
import com.norvanix.server.rtmfp.loadbalancing.manager.BalancingMode;
import com.norvanix.server.rtmfp.loadbalancing.manager.NodeManager;
import com.norvanix.server.rtmfp.loadbalancing.manager.StreamDistribution;
import com.norvanix.server.stun.attribute.MessageIntegrityAttribute;
import com.norvanix.util.CommandExecutor;
import com.norvanix.watchdog.impl.WatchDogReport;

/**
 * Starts the server once as its main does (as a non-root user, without a licence), with the settings
 * in conf/, then drives its loopback front ends: the WebSocket listener (8080), the REST API and pages
 * on the HTTP listener (8081), RMI (50999), TURN (3478), load balancing and the watchdog MBean.
 */
public class ServerStartTest {

    @BeforeClass
    public static void startServer() throws Exception {
        if (System.getProperty("com.norvanix.fms.AppHome") == null) {
            System.setProperty("com.norvanix.fms.AppHome", System.getProperty("user.dir"));
        }
        System.setProperty("WCS_NON_ROOT", "true");
        System.setProperty("java.rmi.server.hostname", "127.0.0.1");
        Server.main(new String[0]);
    }

    /** Opens a WebSocket, sends a "connection" frame and waits for its "getVersion" answer. */
    private static WebSocket connect() throws Exception {
        BlockingQueue<String> frames = new LinkedBlockingQueue<>();
        WebSocket ws = HttpClient.newHttpClient().newWebSocketBuilder()
                .buildAsync(URI.create("ws://127.0.0.1:8080/"), listener(frames, null)).get(10, TimeUnit.SECONDS);
        ws.sendText(CONNECTION, true).get(10, TimeUnit.SECONDS);

        // Pings from the keep-alive may come first.
        String frame;
        do {
            frame = frames.poll(20, TimeUnit.SECONDS);
            assertNotNull("no getVersion answer to the connection frame", frame);
        } while (!frame.contains("\"getVersion\""));
        return ws;
    }

    private static final String CONNECTION = "{\"message\":\"connection\",\"data\":[{\"appKey\":\"defaultApp\",\"mediaProviders\":[\"WebRTC\"]}]}";

    /** Queues the text frames; counts down closed (if given) when the server closes the socket. */
    private static WebSocket.Listener listener(BlockingQueue<String> frames, CountDownLatch closed) {
        return new WebSocket.Listener() {
            @Override
            public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
                frames.add(data.toString());
                webSocket.request(1);
                return null;
            }

            @Override
            public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
                if (closed != null) {
                    closed.countDown();
                }
                return null;
            }
        };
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

    private static HttpResponse<String> get(String path) throws Exception {
        // A new client for each request: the HTTP handler reads the enabled paths per connection.
        return HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create("http://127.0.0.1:8081" + path)).timeout(Duration.ofSeconds(20)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    /** A certificate upload is allowed by the user of the login token, not by the user cookie sent beside it. */
    @Test
    public void certificateUploadIsAllowedByTheTokenUser() throws Exception {
        String paths = Settings.HTTP_ENABLE_PATHS.getValue();
        Settings.HTTP_ENABLE_PATHS.setValue(paths + ",admin");
        try {
            assertEquals(403, uploadCertificate("demo").statusCode());
            HttpResponse<String> response = uploadCertificate("admin");
            assertEquals(200, response.statusCode());
            assertTrue(response.body(), response.body().contains("localhost.crt has been uploaded"));
        } finally {
            Settings.HTTP_ENABLE_PATHS.setValue(paths);
        }
    }

    /** Uploads the shipped certificate with a login token of the given user and the user cookie "admin". */
    private static HttpResponse<String> uploadCertificate(String tokenUser) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(Config.getFullPath(Settings.WSS_KEYSTORE_FILE.getValue()))) {
            keyStore.load(in, Settings.WSS_KEYSTORE_PASSWORD.getValue().toCharArray());
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(("--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"localhost.crt\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n").getBytes());
        body.write(keyStore.getCertificate(keyStore.aliases().nextElement()).getEncoded());
        body.write("\r\n--b--\r\n".getBytes());
        TokenService tokens = TokenService.getInstance();
        return HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create("http://127.0.0.1:8081/admin/upload_public_certificates"))
                        .timeout(Duration.ofSeconds(10))
                        .header("Content-Type", "multipart/form-data; boundary=b")
                        .header("Cookie", "wcs_token=" + tokens.encryptToken(tokens.newToken(tokenUser)) + "; wcs_user=admin")
                        .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    /** A non-root start writes the PID file under <AppHome>/bin, which a checkout lacks. */
    @Test
    public void nonRootStartWritesPidFileUnderAppHome() throws Exception {
        File pidFile = new File(Server.PID_FILE);
        assertEquals(new File(System.getProperty("com.norvanix.fms.AppHome"), "bin").getCanonicalFile(),
                pidFile.getParentFile().getCanonicalFile());
        assertEquals(Long.toString(ProcessHandle.current().pid()), new String(Files.readAllBytes(pidFile.toPath())).trim());
    }

    /** Health check, the info page (its text as CDATA) and the shipped not-found page. */
    @Test
    public void healthCheckInfoAndNotFoundPages() throws Exception {
        assertEquals(200, get("/health-check").statusCode());
        String paths = Settings.HTTP_ENABLE_PATHS.getValue();
        Settings.HTTP_ENABLE_PATHS.setValue(paths + ",action");
        try {
            String info = get("/?action=info").body();
            assertTrue(info, info.contains("<wcs_server_properties><![CDATA[") && info.contains("http_port=8081"));
            HttpResponse<String> missing = get("/no-such-page.html");
            assertEquals(404, missing.statusCode());
            assertTrue(missing.body(), missing.body().contains("404 Not Found"));
        } finally {
            Settings.HTTP_ENABLE_PATHS.setValue(paths);
        }
    }

    /** A crash report in logs/ is listed on the info page with its date. */
    @Test
    public void infoPageListsCrashReports() throws Exception {
        File report = new File(System.getProperty("com.norvanix.fms.AppHome"), "logs/test-" + ProcessHandle.current().pid() + ".report");
        report.getParentFile().mkdirs();
        Files.write(report.toPath(), new byte[0]);
        String paths = Settings.HTTP_ENABLE_PATHS.getValue();
        Settings.HTTP_ENABLE_PATHS.setValue(paths + ",action");
        try {
            String info = get("/?action=info").body();
            assertTrue(info, info.contains(report.getName() + " - "));
        } finally {
            Settings.HTTP_ENABLE_PATHS.setValue(paths);
            report.delete();
        }
    }

    /** An RMI client on loopback reads the running node's settings; without a licence none is activated. */
    @Test
    public void rmiNodeApiAnswersFromTheRunningServer() throws Exception {
        INodeApiRemote api = (INodeApiRemote) LocateRegistry.getRegistry("127.0.0.1", Settings.RMI_PORT.getValue()).lookup("NodeApi");
        assertTrue(api.isAlive());
        assertEquals("1935", api.getNodeSetting("rtmp_port").getValue());
        assertNull(api.getNodeSetting("no_such_setting"));
        assertFalse(api.isLicenseActivated());
    }

    /**
     * Two STUN messages in one TCP write, the first with an attribute the server does not decode:
     * each is framed by its length and answered (Binding with the client's address, Allocate
     * without credentials with 401).
     */
    @Test
    public void turnAnswersEachMessageFramedByItsLength() throws Exception {
        try (Socket socket = new Socket("127.0.0.1", Settings.TURN_PORT.getValue())) {
            socket.setSoTimeout(10000);
            ByteBuffer out = ByteBuffer.allocate(48);
            out.putShort((short) 0x0001).putShort((short) 8).putInt(0x2112A442).put(new byte[12]);
            out.putShort((short) 0x0018).putShort((short) 1).put((byte) 0x80).put(new byte[3]);
            out.putShort((short) 0x0003).putShort((short) 0).putInt(0x2112A442).put(new byte[12]);
            socket.getOutputStream().write(out.array());
            DataInputStream in = new DataInputStream(socket.getInputStream());

            assertEquals(0x0101, in.readUnsignedShort());
            byte[] body = new byte[in.readUnsignedShort() + 16];
            in.readFully(body);
            ByteBuffer binding = ByteBuffer.wrap(body, 16, body.length - 16);
            assertEquals(0x0020, binding.getShort() & 0xFFFF);
            binding.getShort();
            binding.getShort();
            assertEquals(socket.getLocalPort(), (binding.getShort() ^ 0x2112) & 0xFFFF);

            assertEquals(0x0113, in.readUnsignedShort());
            in.readFully(new byte[in.readUnsignedShort() + 16]);
        }
    }

    /**
     * An Allocate with a USERNAME is granted only when its MESSAGE-INTEGRITY is made with the TURN
     * credentials: without it the answer is 401, signed with them it is the allocation.
     */
    @Test
    public void turnAllocatesOnlyForTheTurnCredentials() throws Exception {
        ByteBuffer request = ByteBuffer.allocate(56);
        request.putShort((short) 0x0003).putShort((short) 12).putInt(0x2112A442).put(new byte[12]);
        request.putShort((short) 0x0006).putShort((short) 8).put("turnuser".getBytes(StandardCharsets.US_ASCII));
        assertEquals(0x0113, turnAnswerType(Arrays.copyOf(request.array(), 32)));

        request.putShort(2, (short) 36);
        MessageIntegrityAttribute integrity = new MessageIntegrityAttribute();
        integrity.computeIntegrity(request.array(), 0, 32);
        request.put(integrity.encode());
        assertEquals(0x0103, turnAnswerType(request.array()));
    }

    private static int turnAnswerType(byte[] request) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", Settings.TURN_PORT.getValue())) {
            socket.setSoTimeout(10000);
            socket.getOutputStream().write(request);
            return new DataInputStream(socket.getInputStream()).readUnsignedShort();
        }
    }

    /** The load balancer of conf/loadbalancing.xml polls this node and names it in server_list. */
    @Test(timeout = 60000)
    public void loadBalancerListsThisNode() throws Exception {
        String paths = Settings.HTTP_ENABLE_PATHS.getValue();
        Settings.HTTP_ENABLE_PATHS.setValue(paths + ",action");
        NodeRequestHandler.getInstance().getManager().start();
        try {
            String answer;
            do {
                Thread.sleep(500);
                answer = get("/?action=server_list").body();
            } while (!answer.contains("\"server\""));
            assertTrue(answer, answer.contains("\"server\": \"127.0.0.1\"") && answer.contains("\"ws\": \"8080\""));
        } finally {
            NodeRequestHandler.getInstance().getManager().stop();
            Settings.HTTP_ENABLE_PATHS.setValue(paths);
        }
    }

    /** Random balancing while no node is active (all failed their last stats fetch) picks none. */
    @Test
    public void randomBalancingWithoutActiveNodePicksNone() {
        LBNode node = new LBNode("127.0.0.1");
        node.setState(LBNodeState.FAILED);
        NodeManager manager = new NodeManager(new ArrayList<>(List.of(node)), BalancingMode.RANDOM, StreamDistribution.NONE);
        assertNull(manager.nextRandomNode(new Random()));
    }

    /** A command that writes much to standard error still returns its standard output. */
    @Test(timeout = 30000)
    public void commandWritingMuchToStandardErrorReturnsItsOutput() throws Exception {
        assertEquals("done", CommandExecutor.execute("seq 1 20000 | tr -d '\\n' >&2; echo done").trim());
    }

    /** A WebSocket client that leaves the server's pings unanswered is dropped by the keep-alive. */
    @Test
    public void silentWebSocketClientIsDroppedByKeepAlive() throws Exception {
        Integer probes = Settings.KEEP_ALIVE_PROBES.getValue();
        Settings.KEEP_ALIVE_PROBES.setValue(0);
        try {
            CountDownLatch closed = new CountDownLatch(1);
            WebSocket ws = HttpClient.newHttpClient().newWebSocketBuilder()
                    .buildAsync(URI.create("ws://127.0.0.1:8080/"), listener(new LinkedBlockingQueue<>(), closed)).get(10, TimeUnit.SECONDS);
            ws.sendText(CONNECTION, true);
            assertTrue("not dropped", closed.await(20, TimeUnit.SECONDS));
        } finally {
            Settings.KEEP_ALIVE_PROBES.setValue(probes);
        }
    }

    /** The watchdog MBean runs a check over JMX; an unknown check is refused. */
    @Test
    public void watchdogRunsChecksOverJmx() throws Exception {
        ObjectName watchdog = new ObjectName("com.norvanix.jmx:type=WatchDogServer");
        String[] signature = {String.class.getName()};
        WatchDogReport report = (WatchDogReport) ManagementFactory.getPlatformMBeanServer()
                .invoke(watchdog, "test", new Object[]{"EventScannerDown"}, signature);
        assertTrue(report.getDescription(), report.isResult());
        try {
            ManagementFactory.getPlatformMBeanServer().invoke(watchdog, "test", new Object[]{"NoSuchCheck"}, signature);
            fail("an unknown check was run");
        } catch (JMException | RuntimeException expected) {
            // refused
        }
    }
}
