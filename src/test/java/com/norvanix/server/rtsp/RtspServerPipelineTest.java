/*
 * Binds the server's RtspPipelineFactory with Netty 3 NIO on a free loopback port, connects a
 * plain socket to it, and sends hand-built RTSP requests. It reads back the status line, the
 * headers and a body of Content-Length chars. Each test gets a fresh server and connection from
 * bindAndConnect, and close tears both down. The uri field is shared state: request() sends to it,
 * and a test may rewrite it before a request to target another stream or track.
 */
package com.norvanix.server.rtsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A plain RTSP client talks to the server's own RTSP pipeline, bound as Server.startRtspServer
 * binds it.
 */
public class RtspServerPipelineTest {

    private ServerBootstrap server;
    private Channel listening;
    private Socket socket;
    private BufferedReader in;
    /**
     * Request target used by every request() call; it is rebuilt in bindAndConnect, so a test that
     * rewrites it does not affect the next test.
     */
    private String uri;

    @Before
    public void bindAndConnect() throws Exception {
        // A value already set from outside is kept; otherwise the working directory becomes the
        // app home.
        if (System.getProperty("com.norvanix.fms.AppHome") == null) {
            System.setProperty("com.norvanix.fms.AppHome", System.getProperty("user.dir"));
        }
        server = new ServerBootstrap(new NioServerSocketChannelFactory(Executors.newCachedThreadPool(), Executors.newCachedThreadPool()));
        server.setPipelineFactory(new RtspPipelineFactory());
        // Port 0 lets the OS pick a free port; the real port is read back from the bound channel
        // on the next line.
        listening = server.bind(new InetSocketAddress("127.0.0.1", 0));
        int port = ((InetSocketAddress) listening.getLocalAddress()).getPort();
        uri = "rtsp://127.0.0.1:" + port + "/stream1";
        socket = new Socket("127.0.0.1", port);
        // A missing response fails the read with a SocketTimeoutException after 10 s instead of
        // hanging until the 20 s test timeout.
        socket.setSoTimeout(10000);
        in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
    }

    @After
    public void close() throws Exception {
        // Teardown order: client socket, then the listening channel (awaited), then the boss and
        // worker executors through releaseExternalResources.
        socket.close();
        listening.close().awaitUninterruptibly();
        server.releaseExternalResources();
    }

    /** OPTIONS lists the methods; DESCRIBE answers with the SDP template, this server's address on c=. */
    @Test(timeout = 20000)
    public void optionsAndDescribeAreAnswered() throws Exception {
        Map<String, String> options = request("OPTIONS", 1, "");
        assertEquals("RTSP/1.0 200 OK", options.get("status"));
        assertEquals("1", options.get("cseq"));
        assertTrue(options.get("public").contains("DESCRIBE"));

        Map<String, String> describe = request("DESCRIBE", 2, "Accept: application/sdp\r\n");
        assertEquals("RTSP/1.0 200 OK", describe.get("status"));
        assertEquals("2", describe.get("cseq"));
        assertEquals("application/sdp", describe.get("content-type"));
        assertEquals(uri + "/", describe.get("content-base"));
        String sdp = describe.get("body");
        assertTrue(sdp.startsWith("v=0"));
        assertTrue(sdp.contains("c=IN IP4 127.0.0.1\r\n"));
        assertTrue(sdp.contains("m=video"));
    }

    /** PLAY before any session exists is refused with 454 and the connection stays usable. */
    @Test(timeout = 20000)
    public void playWithoutSessionIsRefused() throws Exception {
        // Session 12345 was never created by a SETUP on this connection.
        assertEquals("RTSP/1.0 454 Session Not Found", request("PLAY", 1, "Session: 12345\r\n").get("status"));
        assertEquals("RTSP/1.0 200 OK", request("OPTIONS", 2, "").get("status"));
    }

    /** A stream that nobody publishes is refused at its first SETUP, not left waiting. */
    @Test(timeout = 20000)
    public void setupOfUnknownStreamIsRefused() throws Exception {
        uri = uri.replace("stream1", "nosuch");
        // DESCRIBE of an unpublished stream is still answered with 200; only the SETUP below is
        // refused.
        assertEquals("RTSP/1.0 200 OK", request("DESCRIBE", 1, "").get("status"));
        uri += "/video";
        assertEquals("RTSP/1.0 404 Not Found", request("SETUP", 2, "Transport: RTP/AVP/TCP;unicast;interleaved=0-1\r\n").get("status"));
    }

    /** Sends one request and reads its response: status line under "status", headers in lower case, content under "body". */
    private Map<String, String> request(String method, int cseq, String headers) throws Exception {
        // Each entry in headers must already end with CRLF; the final CRLF ends the header block,
        // and no body is sent.
        socket.getOutputStream().write((method + " " + uri + " RTSP/1.0\r\nCSeq: " + cseq + "\r\n" + headers + "\r\n").getBytes(StandardCharsets.UTF_8));
        Map<String, String> response = new HashMap<>();
        response.put("status", in.readLine());
        // The loop stops at the blank line ending the headers, or at end of stream. Names are
        // lower-cased so lookups such as "cseq" match however the server capitalises them, and a
        // repeated header keeps its last value.
        for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
            int colon = line.indexOf(':');
            response.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
        }
        // With no Content-Length the body is empty. The length is used as a count of chars, which
        // matches bytes while the body is ASCII, as an SDP is.
        char[] body = new char[Integer.parseInt(response.getOrDefault("content-length", "0"))];
        for (int read = 0; read < body.length; ) {
            // read may return fewer chars than asked, so the loop continues until the array is
            // full.
            read += in.read(body, read, body.length - read);
        }
        response.put("body", new String(body));
        return response;
    }
}
