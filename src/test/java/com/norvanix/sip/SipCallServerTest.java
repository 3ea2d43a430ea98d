package com.norvanix.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.norvanix.persistence.StorageConfiguration;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.Server;
import com.norvanix.server.client.handler.wcs4.FlashStreamingCallbackHandler;
import com.norvanix.server.client.handler.wcs4.FlashStreamingHandler;
import com.norvanix.server.commons.model.ServerApp;
import com.norvanix.server.license.TestLicence;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.sip.header.AuthorizationHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * SIP through the server as its main joins it: the server registers the client's SIP account at
 * a JAIN-SIP registrar on 127.0.0.1 (answering its 401 challenge), places calls from the REST API
 * (/rest-api/call), takes incoming calls to a WebSocket client, sends DTMF and hangs up; the far
 * end is {@link SipPeer}. The server runs from a home of its own with ports of this test. Each
 * client uses a SIP login of its own: agents of one login share one contact on the server.
 */
public class SipCallServerTest {
    private static final int HTTP = 20670;
    private static final int WS = 20671;
    private static SipPeer peer;

    @BeforeClass
    public static void startServer() throws Exception {
        Path home = Files.createTempDirectory("sipcall");
        Files.createDirectories(home.resolve("conf"));
        Files.createDirectories(home.resolve("media"));
        try (var files = Files.list(Paths.get(System.getProperty("user.dir"), "conf"))) {
            for (Path f : (Iterable<Path>) files::iterator) {
                Files.copy(f, home.resolve("conf").resolve(f.getFileName()));
            }
        }
        String[] names = {"wss_port", "https_port", "rtmp_port", "rtmfp_port", "rtsp_port", "flash_policy_port", "turn_port",
                "cli_port", "cli_v2_port", "cdn_port", "frep_port", "hls_http_port", "hls_https_port", "wcsoam_port", "rmi_port"};
        StringBuilder conf = new StringBuilder("\nhttp_port=" + HTTP + "\nws_port=" + WS + "\n");
        for (int i = 0; i < names.length; i++) {
            conf.append(names[i]).append('=').append(WS + 1 + i).append('\n');
        }
        conf.append("port_from=52300\nport_to=52349\nmedia_port_from=52350\nmedia_port_to=52449\n"
                + "rtmp_port_from=52450\nrtmp_port_to=52469\nrtsp_port_from=52470\nrtsp_port_to=52479\n"
                + "turn_media_port_from=52480\nturn_media_port_to=52489\nwcs_agent_port_from=52490\nwcs_agent_port_to=52499\n");
        Files.write(home.resolve("conf/norvanix.properties"), conf.toString().getBytes(), java.nio.file.StandardOpenOption.APPEND);
        Files.write(home.resolve("media/tone.wav"), wav());
        System.setProperty("com.norvanix.fms.AppHome", home.toString());

        TestLicence.install();
        Server.main(new String[0]);
        Settings.DISABLE_REST_AUTH.setValue(true);
        // an RTMP app that takes publishers, for the call republished to RTMP
        StorageConfiguration.getInstance().getApps().put("live", new ServerApp("live", "live", "http://127.0.0.1:" + HTTP + "/apps/EchoApp",
                FlashStreamingHandler.class.getName(), FlashStreamingCallbackHandler.class.getName()));
        peer = new SipPeer(20689, "secret");
    }

    @AfterClass
    public static void stopPeer() {
        if (peer != null) {
            peer.close();
        }
    }

    /** A REST call: register (401, then 200), INVITE with a PCMU offer, sound injected both ways, REST hangup. */
    @Test(timeout = 60000)
    public void restCallIsSetUpCarriesRtpAndIsHungUp() throws Exception {
        peer.requests.clear();
        assertEquals(200, rest("/rest-api/call/startup", startup("c1", "bob", "s1")).statusCode());
        Request register;
        // a retry of an earlier test's refused account may still come in first
        do {
            register = peer.nextRequest(Request.REGISTER, 10);
            assertNotNull(register);
        } while (!register.getHeader("From").toString().contains("uc1"));
        assertTrue(register.getHeader(AuthorizationHeader.NAME) == null);
        // the challenge is answered with the account's digest
        Request answered = peer.nextRequest(Request.REGISTER, 10);
        assertNotNull(answered.getHeader(AuthorizationHeader.NAME));
        Request invite = peer.nextRequest(Request.INVITE, 10);
        assertNotNull(invite);
        String offer = SipPeer.text(invite.getRawContent());
        assertTrue(offer, offer.contains("a=rtpmap:0 PCMU/8000"));
        waitForStatus("c1", "ESTABLISHED");
        assertEquals("the server status counts the calls", Server.getNodeApi().getCalls().size(),
                Server.getNodeApi().getServerStatus().getCalls());
        assertEquals(409, rest("/rest-api/call/startup", startup("c1", "bob", "s9")).statusCode());

        // the stream named in toStream is published from the far end's RTP
        assertTrue(awaitBody("/rest-api/stream/find_all", "\"name\":\"s1\""));
        int before = peer.rtpReceived.get();
        assertEquals(200, rest("/rest-api/call/inject_sound", "{\"callId\":\"c1\",\"fileName\":\"tone.wav\"}").statusCode());
        assertEquals(404, rest("/rest-api/call/inject_sound", "{\"callId\":\"c1\",\"fileName\":\"none.wav\"}").statusCode());
        for (int i = 0; i < 50 && peer.rtpReceived.get() - before <= 25; i++) {
            Thread.sleep(100);
        }
        assertTrue("RTP to the far end: " + (peer.rtpReceived.get() - before), peer.rtpReceived.get() - before > 25);

        assertEquals(200, rest("/rest-api/call/terminate", "{\"callId\":\"c1\"}").statusCode());
        assertNotNull(peer.nextRequest(Request.BYE, 10));
        assertEquals(404, rest("/rest-api/call/find", "{\"callId\":\"c1\"}").statusCode());
        assertEquals(404, rest("/rest-api/call/terminate", "{\"callId\":\"c1\"}").statusCode());
    }

    /**
     * SIP as RTMP: a REST call with an rtmpUrl republishes the far end's audio (as AAC) to that
     * RTMP url, here the server's own RTMP port; a second call to the same url is refused with 409.
     */
    @Test(timeout = 60000)
    public void callWithRtmpUrlIsRepublishedOverRtmp() throws Exception {
        String rtmp = "\"rtmpUrl\":\"rtmp://127.0.0.1:" + (WS + 3) + "/live\",\"rtmpStream\":\"r1\","; // rtmp_port
        assertEquals(200, rest("/rest-api/call/startup", startup("c3", "dave", null).replace("{", "{" + rtmp)).statusCode());
        waitForStatus("c3", "ESTABLISHED");
        assertTrue(awaitBody("/rest-api/stream/find_all", "\"name\":\"rtmp_r1\",\"published\":true"));
        assertTrue(rest("/rest-api/stream/find", "{\"name\":\"rtmp_r1\"}").body().contains("\"audioCodec\":\"mpeg4-generic\""));
        assertEquals(409, rest("/rest-api/call/startup", startup("c4", "dave", null).replace("{", "{" + rtmp)).statusCode());
        assertEquals(200, rest("/rest-api/call/terminate", "{\"callId\":\"c3\"}").statusCode());
    }

    /** With use_trying_notification on, a 100 Trying to the INVITE shows the call as TRYING, not RING. */
    @Test(timeout = 60000)
    public void tryingAnswerShowsTheCallAsTryingWhenTheSettingIsOn() throws Exception {
        Settings.USE_TRYING_NOTIFICATION.setValue(true);
        peer.tryingFirst = true;
        try {
            assertEquals(200, rest("/rest-api/call/startup", startup("c5", "erin", null)).statusCode());
            waitForStatus("c5", "TRYING");
            waitForStatus("c5", "ESTABLISHED");
        } finally {
            peer.tryingFirst = false;
            Settings.USE_TRYING_NOTIFICATION.resetValue();
            rest("/rest-api/call/terminate", "{\"callId\":\"c5\"}");
        }
    }

    /**
     * An MSRP call from a WebSocket client, with call recording on, offers only m=message; the far
     * end's m=message answer establishes it, with no audio or video to set up or record.
     */
    @Test(timeout = 60000)
    public void msrpCallIsEstablished() throws Exception {
        BlockingQueue<String> frames = new LinkedBlockingQueue<>();
        WebSocket ws = sipClient("oscar", "secret", frames);
        assertNotNull(await(frames, "\"registered\""));
        peer.requests.clear();
        Settings.RECORD_STREAMS.setValue(true);
        Settings.SIP_RECORD_STREAM.setValue(true);
        try {
            ws.sendText("{\"message\":\"call\",\"data\":[{\"callId\":\"c6\",\"callee\":\"bob\",\"msrp\":true,\"streamName\":\"s6\"}]}", true);
            Request invite = peer.nextRequest(Request.INVITE, 10);
            assertNotNull(invite);
            String offer = SipPeer.text(invite.getRawContent());
            assertTrue(offer, offer.contains("m=message") && !offer.contains("m=audio"));
            waitForStatus("c6", "ESTABLISHED");
        } finally {
            Settings.RECORD_STREAMS.resetValue();
            Settings.SIP_RECORD_STREAM.resetValue();
            ws.sendClose(WebSocket.NORMAL_CLOSURE, "").get(10, TimeUnit.SECONDS);
        }
    }

    /** DTMF as RFC 2833 events on the call's RTP (11 packets a digit, the last three with the end bit) and as SIP INFO; then the far end hangs up. */
    @Test(timeout = 60000)
    public void dtmfReachesTheFarEndAndFarEndHangsUp() throws Exception {
        assertEquals(200, rest("/rest-api/call/startup", startup("c2", "carl", "s2")).statusCode());
        assertNotNull(peer.nextRequest(Request.INVITE, 10));
        waitForStatus("c2", "ESTABLISHED");

        assertEquals(200, rest("/rest-api/call/send_dtmf", "{\"callId\":\"c2\",\"dtmf\":\"7\",\"type\":\"RFC2833\"}").statusCode());
        String digit = "[7, 7, 7, 7, 7, 7, 7, 7, 7E, 7E, 7E]";
        String packets = "";
        // the peer's RTP thread appends to the list while the digit arrives
        for (long end = System.currentTimeMillis() + 5000; !packets.equals(digit) && System.currentTimeMillis() < end; Thread.sleep(100)) {
            synchronized (peer.dtmfPackets) {
                packets = peer.dtmfPackets.toString();
            }
        }
        assertEquals(digit, packets);

        assertEquals(200, rest("/rest-api/call/send_dtmf", "{\"callId\":\"c2\",\"dtmf\":\"5\",\"type\":\"INFO\"}").statusCode());
        Request info = peer.nextRequest(Request.INFO, 5);
        // the peer parses strictly: an INFO whose Content-Length is not its body's length never arrives
        assertNotNull(info);
        assertEquals("5\r\n", SipPeer.text(info.getRawContent()));
        assertEquals(404, rest("/rest-api/call/send_dtmf", "{\"callId\":\"none\",\"dtmf\":\"1\",\"type\":\"INFO\"}").statusCode());

        peer.bye();
        waitForStatus("c2", null);
    }

    /**
     * A WebSocket client with SIP credentials is registered (401 answered); a call from the far end
     * reaches it as ringing, and its hangup refuses the INVITE. A wrong password ends in the 403
     * path: the client is told AUTHENTICATION_FAIL.
     */
    @Test(timeout = 60000)
    public void incomingCallReachesTheWebSocketClient() throws Exception {
        peer.responses.clear();
        BlockingQueue<String> frames = new LinkedBlockingQueue<>();
        WebSocket ws = sipClient("alice", "secret", frames);
        assertNotNull(await(frames, "\"registered\""));
        assertNotNull(peer.registeredContact);

        peer.invite("carol");
        String ring = await(frames, "\"ring\"");
        assertNotNull(ring);
        assertTrue(ring, ring.contains("\"caller\":\"carol\"") && ring.contains("\"incoming\":true"));
        String callId = ring.replaceAll(".*\"callId\":\"([^\"]*)\".*", "$1");
        ws.sendText("{\"message\":\"hangup\",\"data\":[{\"callId\":\"" + callId + "\"}]}", true);
        Response refused;
        do {
            refused = peer.responses.poll(10, TimeUnit.SECONDS);
            assertNotNull(refused);
        } while (refused.getStatusCode() < 400);
        ws.sendClose(WebSocket.NORMAL_CLOSURE, "").get(10, TimeUnit.SECONDS);

        BlockingQueue<String> failed = new LinkedBlockingQueue<>();
        WebSocket wrong = sipClient("eve", "wrong", failed);
        String fail = await(failed, "\"fail\"");
        assertNotNull(fail);
        assertTrue(fail, fail.contains("AUTHENTICATION_FAIL"));
        wrong.sendClose(WebSocket.NORMAL_CLOSURE, "").get(10, TimeUnit.SECONDS);
    }

    /**
     * A SIP MESSAGE asking for IMDN goes out in CPIM, and the far end's 200 reaches the client as
     * ACCEPTED; a SUBSCRIBE's 200 reaches it as an active subscription.
     */
    @Test(timeout = 60000)
    public void messageAndSubscribeAreAnsweredByTheFarEnd() throws Exception {
        BlockingQueue<String> frames = new LinkedBlockingQueue<>();
        WebSocket ws = sipClient("mallory", "secret", frames);
        assertNotNull(await(frames, "\"registered\""));
        peer.requests.clear();
        ws.sendText("{\"message\":\"sendMessage\",\"data\":[{\"id\":\"m1\",\"to\":\"bob\",\"body\":\"hello\","
                + "\"contentType\":\"message/cpim\",\"isImdnRequired\":true}]}", true);
        Request message = peer.nextRequest(Request.MESSAGE, 10);
        assertNotNull(message);
        String cpim = SipPeer.text(message.getRawContent());
        assertTrue(cpim, cpim.contains("imdn.Message-ID: m1") && cpim.contains("imdn.Disposition-Notification: positive-delivery"));
        String accepted;
        do {
            accepted = await(frames, "\"notifyMessage\"");
            assertNotNull(accepted);
        } while (!accepted.contains("\"status\":\"ACCEPTED\""));

        ws.sendText("{\"message\":\"subscribe\",\"data\":[{\"event\":\"reg\",\"expires\":60}]}", true);
        Request subscribe = peer.nextRequest(Request.SUBSCRIBE, 10);
        assertNotNull(subscribe);
        String subscription = await(frames, "\"notifySubscription\"");
        assertNotNull(subscription);
        assertTrue(subscription, subscription.contains("\"event\":\"reg\"") && subscription.contains("\"status\":\"active\""));
        ws.sendClose(WebSocket.NORMAL_CLOSURE, "").get(10, TimeUnit.SECONDS);
    }

    /** A 100 Trying before the far end's 200 leaves the sent MESSAGE pending: the client sees it ACCEPTED, not FAILED. */
    @Test(timeout = 60000)
    public void messageAnsweredAfterTryingIsAccepted() throws Exception {
        BlockingQueue<String> frames = new LinkedBlockingQueue<>();
        WebSocket ws = sipClient("peggy", "secret", frames);
        assertNotNull(await(frames, "\"registered\""));
        peer.tryingFirst = true;
        ws.sendText("{\"message\":\"sendMessage\",\"data\":[{\"id\":\"m2\",\"to\":\"bob\",\"body\":\"hi\",\"contentType\":\"text/plain\",\"isImdnRequired\":false}]}", true);
        String answer;
        do {
            answer = await(frames, "\"notifyMessage\"");
            assertNotNull(answer);
        } while (answer.contains("\"status\":\"SENT\""));
        peer.tryingFirst = false;
        assertTrue(answer, answer.contains("\"status\":\"ACCEPTED\""));
        ws.sendClose(WebSocket.NORMAL_CLOSURE, "").get(10, TimeUnit.SECONDS);
    }

    /** A MESSAGE whose content type has no subtype cannot be built; the client sees it FAILED. */
    @Test(timeout = 60000)
    public void messageThatCannotBeSentIsReportedFailed() throws Exception {
        BlockingQueue<String> frames = new LinkedBlockingQueue<>();
        WebSocket ws = sipClient("walter", "secret", frames);
        assertNotNull(await(frames, "\"registered\""));
        ws.sendText("{\"message\":\"sendMessage\",\"data\":[{\"id\":\"m3\",\"to\":\"bob\",\"body\":\"hi\",\"contentType\":\"text\",\"isImdnRequired\":false}]}", true);
        String answer = await(frames, "\"notifyMessage\"");
        assertNotNull(answer);
        assertTrue(answer, answer.contains("\"status\":\"FAILED\""));
        ws.sendClose(WebSocket.NORMAL_CLOSURE, "").get(10, TimeUnit.SECONDS);
    }

    /** A multipart/mixed MESSAGE with a preamble before its first boundary reaches the client with its text part. */
    @Test(timeout = 60000)
    public void multipartMessageWithPreambleReachesTheClient() throws Exception {
        BlockingQueue<String> frames = new LinkedBlockingQueue<>();
        WebSocket ws = sipClient("victor", "secret", frames);
        assertNotNull(await(frames, "\"registered\""));
        peer.message("carol", "This is a multi-part message in MIME format.\r\n--abc\r\nContent-Type: text/plain\r\n\r\nhello\r\n--abc--\r\n",
                "multipart/mixed; boundary=abc");
        String received = await(frames, "\"notifyMessage\"");
        assertNotNull(received);
        assertTrue(received, received.contains("hello"));
        ws.sendClose(WebSocket.NORMAL_CLOSURE, "").get(10, TimeUnit.SECONDS);
    }

    /** Incoming MESSAGEs reach the client; their answer timeouts run on one timer thread, not on a thread each. */
    @Test(timeout = 60000)
    public void incomingMessagesShareOneTimerThread() throws Exception {
        BlockingQueue<String> frames = new LinkedBlockingQueue<>();
        WebSocket ws = sipClient("trent", "secret", frames);
        assertNotNull(await(frames, "\"registered\""));
        peer.responses.clear();
        for (int i = 0; i < 3; i++) {
            peer.message("carol", "hello " + i);
            assertNotNull(await(frames, "\"notifyMessage\""));
        }
        long timers = Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("NotifyMessageCallResult-timer")).count();
        assertTrue("timer threads: " + timers, timers <= 1);
        for (int i = 0; i < 3; i++) {
            assertNotNull(peer.responses.poll(10, TimeUnit.SECONDS));
        }
        ws.sendClose(WebSocket.NORMAL_CLOSURE, "").get(10, TimeUnit.SECONDS);
    }

    private static WebSocket sipClient(String login, String password, BlockingQueue<String> frames) throws Exception {
        WebSocket ws = HttpClient.newHttpClient().newWebSocketBuilder()
                .buildAsync(URI.create("ws://127.0.0.1:" + WS + "/"), new WebSocket.Listener() {
                    @Override
                    public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
                        frames.add(data.toString());
                        webSocket.request(1);
                        return null;
                    }
                }).get(10, TimeUnit.SECONDS);
        ws.sendText("{\"message\":\"connection\",\"data\":[{\"appKey\":\"defaultApp\",\"mediaProviders\":[\"WebRTC\"],"
                + "\"sipLogin\":\"" + login + "\",\"sipPassword\":\"" + password + "\",\"sipDomain\":\"127.0.0.1\","
                + "\"sipOutboundProxy\":\"127.0.0.1\",\"sipPort\":" + peer.port() + ",\"sipRegisterRequired\":true}]}", true)
                .get(10, TimeUnit.SECONDS);
        return ws;
    }

    private static String await(BlockingQueue<String> frames, String message) throws InterruptedException {
        String frame;
        while ((frame = frames.poll(15, TimeUnit.SECONDS)) != null) {
            if (frame.contains("\"message\":" + message)) {
                return frame;
            }
        }
        return null;
    }

    private static String startup(String callId, String callee, String stream) {
        return "{\"callId\":\"" + callId + "\",\"callee\":\"" + callee + "\"," + (stream == null ? "" : "\"toStream\":\"" + stream + "\",") + "\"hasAudio\":true,"
                + "\"sipLogin\":\"u" + callId + "\",\"sipAuthenticationName\":\"u" + callId + "\",\"sipPassword\":\"secret\",\"sipDomain\":\"127.0.0.1\","
                + "\"sipOutboundProxy\":\"127.0.0.1\",\"sipPort\":" + peer.port() + ",\"sipRegisterRequired\":true,\"appKey\":\"defaultApp\"}";
    }

    /** Waits until /call/find shows the call with this status (null: until the call is gone). */
    private static void waitForStatus(String callId, String status) throws Exception {
        String body = "";
        for (int i = 0; i < 100; i++) {
            HttpResponse<String> r = rest("/rest-api/call/find", "{\"callId\":\"" + callId + "\"}");
            body = r.body();
            if (status == null ? r.statusCode() == 404 : body.contains("\"status\":\"" + status + "\"")) {
                return;
            }
            Thread.sleep(200);
        }
        throw new AssertionError("call " + callId + " not " + status + ": " + body);
    }

    private static boolean awaitBody(String path, String part) throws Exception {
        for (int i = 0; i < 50; i++) {
            if (rest(path, "{}").body().contains(part)) {
                return true;
            }
            Thread.sleep(200);
        }
        return false;
    }

    private static HttpResponse<String> rest(String path, String json) throws Exception {
        return HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + HTTP + path))
                        .timeout(Duration.ofSeconds(10))
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(json)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    /** Two seconds of a 440 Hz sine, 8 kHz 16-bit mono, data chunk right after fmt. */
    private static byte[] wav() throws Exception {
        int samples = 16000;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("RIFF");
        out.writeInt(Integer.reverseBytes(36 + samples * 2));
        out.writeBytes("WAVEfmt ");
        out.writeInt(Integer.reverseBytes(16));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeInt(Integer.reverseBytes(8000));
        out.writeInt(Integer.reverseBytes(16000));
        out.writeShort(Short.reverseBytes((short) 2));
        out.writeShort(Short.reverseBytes((short) 16));
        out.writeBytes("data");
        out.writeInt(Integer.reverseBytes(samples * 2));
        for (int i = 0; i < samples; i++) {
            out.writeShort(Short.reverseBytes((short) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000))));
        }
        return bytes.toByteArray();
    }
}
