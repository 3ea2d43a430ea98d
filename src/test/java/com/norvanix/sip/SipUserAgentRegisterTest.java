/*
 * Tests a SipUserAgent's registration against a bare UDP socket that plays the registrar. The test
 * reads each datagram as text, checks it, and writes back a reply built by copying the request's
 * transaction headers. The static helpers split messages into header lines, recompute the digest
 * and read CSeq numbers. Two further tests check SRV ordering and the account lists printed by the
 * config generator.
 */
package com.norvanix.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.norvanix.media.test.mock.MockMediaClient;
import com.norvanix.sdk.client.ClientConfig;
import com.norvanix.sip.call.SipCalls;
import com.norvanix.sip.dns.SrvRecord;
import com.norvanix.tools.SipAccountConfigGenerator;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * REGISTER job: the user agent, built as Softphone builds it, registers at a small SIP registrar on
 * 127.0.0.1, answers its 401 digest challenge with the configured credentials, and refreshes the
 * binding before it expires.
 */
public class SipUserAgentRegisterTest {

    @Test(timeout = 30000)
    public void registerAnswersDigestChallengeAndRefreshes() throws Exception {
        try (DatagramSocket registrar = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            // Makes receive throw SocketTimeoutException after 10 seconds without a datagram,
            // instead of waiting for the 30-second test timeout.
            registrar.setSoTimeout(10000);
            MockMediaClient client = new MockMediaClient("sip");
            ClientConfig config = client.getClientConfig();
            config.setLogin("alice");
            config.setPassword("secret");
            config.setOutboundProxy("127.0.0.1");
            // Outbound proxy and port point the agent at the registrar socket.
            config.setPort(registrar.getLocalPort());
            config.setAuthenticationName("alice");
            config.setDomain("127.0.0.1");
            config.setRegRequired(true);
            SipUserAgent ua = new SipUserAgent(client, new SipCalls());
            try {
                ua.register(true);

                // Datagrams that are not REGISTER requests are skipped.
                DatagramPacket first = receive(registrar, "REGISTER");
                String request = text(first);
                // The first REGISTER must carry no digest response, unless it is one with an empty
                // nonce.
                assertTrue(request, !request.contains("response=\"") || request.contains("nonce=\"\""));
                send(registrar, first, reply(request, "401 Unauthorized",
                        "WWW-Authenticate: Digest realm=\"127.0.0.1\", nonce=\"abc123\", algorithm=MD5\r\n"));

                DatagramPacket secondPacket = receive(registrar, "REGISTER");
                String second = text(secondPacket);
                String auth = header(second, "Authorization");
                assertNotNull(second, auth);
                assertTrue(auth, auth.contains("username=\"alice\""));
                assertTrue(auth, auth.contains("nonce=\"abc123\""));
                // The uri is read from the header because the agent chooses it; if the header has
                // no uri, replaceAll returns the whole value and the digest check fails.
                String uri = auth.replaceAll(".*\\buri=\"([^\"]*)\".*", "$1");
                // Same formula as the registrar side: HA1 from user, realm and password, then
                // nonce, then HA2 from method and uri.
                String expected = md5(md5("alice:127.0.0.1:secret") + ":abc123:" + md5("REGISTER:" + uri));
                assertTrue(auth, auth.contains("response=\"" + expected + "\""));

                // 200 OK with Expires 2: the agent refreshes the binding at 80% of it, same Call-ID
                send(registrar, secondPacket, reply(second, "200 OK", "Expires: 2\r\n"));
                String refresh = text(receive(registrar, "REGISTER"));
                // The refresh must reuse the Call-ID with a higher CSeq.
                assertEquals(header(second, "Call-ID"), header(refresh, "Call-ID"));
                assertTrue(refresh, cseq(refresh) > cseq(second));
            } finally {
                ua.shutdown();
            }
        }
    }

    /** The outbound proxy's SRV targets are tried lowest priority number first. */
    @Test
    public void srvTargetsAreTriedLowestPriorityFirst() {
        // The test expects the TreeSet, ordered by SrvRecord's own comparison, to put priority 10
        // before 20.
        TreeSet<SrvRecord> targets = new TreeSet<>(Arrays.asList(new SrvRecord(20, 0, 5060, "backup"), new SrvRecord(10, 0, 5060, "main")));
        assertEquals("main", targets.first().getHost());
    }

    /**
     * Each datagram gets a fresh 8192-byte buffer; the socket timeout bounds each wait, not the
     * whole search.
     */
    static DatagramPacket receive(DatagramSocket socket, String method) throws Exception {
        while (true) {
            DatagramPacket p = new DatagramPacket(new byte[8192], 8192);
            socket.receive(p);
            if (text(p).startsWith(method + " ")) {
                return p;
            }
        }
    }

    static String text(DatagramPacket p) {
        return new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
    }

    /**
     * Returns the first line starting with the name and a colon, case-insensitively, trimmed after
     * the colon, or null. The colon keeps "To" from matching a "Token:" line, and compact header
     * forms are not matched.
     */
    static String header(String message, String name) {
        for (String line : message.split("\r\n")) {
            if (line.regionMatches(true, 0, name + ":", 0, name.length() + 1)) {
                return line.substring(name.length() + 1).trim();
            }
        }
        return null;
    }

    static String md5(String s) throws Exception {
        byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, d));
    }

    /**
     * "CSeq: 2 REGISTER" gives 2; throws if the header is missing.
     */
    static long cseq(String message) {
        return Long.parseLong(header(message, "CSeq").split(" ")[0]);
    }

    /**
     * Copies Via, From, To, Call-ID and CSeq so the agent matches the reply to its transaction; a
     * missing header is copied as the text null.
     */
    static String reply(String request, String status, String extra) {
        StringBuilder sb = new StringBuilder("SIP/2.0 ").append(status).append("\r\n");
        for (String name : new String[]{"Via", "From", "To", "Call-ID", "CSeq"}) {
            sb.append(name).append(": ").append(header(request, name)).append("\r\n");
        }
        return sb.append(extra).append("Content-Length: 0\r\n\r\n").toString();
    }

    /** The generated account lists give each number a secret of its own, the same in general.xml and sip.conf. */
    @Test
    public void generatedAccountsHaveSecretsOtherThanTheirNumbers() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // Output is captured, and the finally block restores stdout even if main throws.
        System.setOut(new PrintStream(out, true));
        try {
            SipAccountConfigGenerator.main(new String[0]);
        } finally {
            System.setOut(stdout);
        }
        String text = out.toString();
        Matcher account = Pattern.compile("sip:(\\d+)@[^,]+,([^<]+)<").matcher(text);
        // Expects a [number] section with type=friend and the secret on the next lines, separated
        // by bare newlines.
        Matcher section = Pattern.compile("\\[(\\d+)\\]\\ntype=friend\\nsecret=(.+)\\n").matcher(text);
        int count = 0;
        while (account.find()) {
            // Accounts and sections are paired in order, so the n-th account must match the n-th
            // section.
            assertTrue(section.find());
            assertEquals(account.group(1), section.group(1));
            assertEquals(account.group(2), section.group(2));
            assertNotEquals(account.group(1), account.group(2));
            count++;
        }
        assertEquals(1000, count);
    }

    /**
     * Replies to the source address of the given packet.
     */
    static void send(DatagramSocket socket, DatagramPacket to, String message) throws Exception {
        byte[] b = message.getBytes(StandardCharsets.UTF_8);
        socket.send(new DatagramPacket(b, b.length, to.getSocketAddress()));
    }
}
