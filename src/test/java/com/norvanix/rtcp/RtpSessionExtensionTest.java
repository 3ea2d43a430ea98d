/*
 * Sets up RtpSessionExtension instances in two ways: on an IStunSocket dynamic proxy that only
 * records the attach call, and as pairs on real localhost UDP ports. In the UDP tests, one session
 * sends RTP to the other. Listener callbacks copy packets and RTCP feedback into blocking queues,
 * and the test thread polls those queues with timeouts. The tests then check SSRC learning, loss
 * and jitter statistics, and a NACK round trip. The sessions are kept in fields so that the @After
 * method closes whichever ones were created, even if an assertion fails partway through.
 */
package com.norvanix.rtcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norvanix.ice.IStunSocket;
import com.norvanix.participant.Endpoint;
import com.norvanix.rtcp.feedback.GenericNackMessage;
import com.norvanix.rtcp.feedback.RtcpMessage;
import com.norvanix.rtp.packet.RtcpSenderReport;
import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.rtp.stream.RtpSsrcInfo;

import java.lang.reflect.Proxy;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Two sessions on localhost, as a media session sets them up: RTP goes from one to the other with
 * the sender's SSRC and is counted, and a NACK the receiver asks for reaches the sender in RTCP.
 */
public class RtpSessionExtensionTest {

    private static final Logger LOG = LoggerFactory.getLogger(RtpSessionExtensionTest.class);
    private RtpSessionExtension sender;
    private RtpSessionExtension receiver;

    /**
     * The null checks are needed because the ICE test only creates the receiver.
     */
    @After
    public void close() {
        if (sender != null) {
            sender.close();
        }
        if (receiver != null) {
            receiver.close();
        }
    }

    /**
     * On an ICE socket that may carry several sessions (bundle), media is routed to a session by
     * the SSRC the peer sends with, feedback about our stream by our own SSRC.
     */
    @Test
    public void iceSocketRoutesMediaByThePeersSsrc() {
        // Slot 0 records the peer SSRC (argument 3 of attachRtpSession) and slot 1 records the
        // local SSRC (argument 6).
        long[] attached = new long[2];
        // The proxy answers every call on the interface: it returns the same loopback address for
        // local and remote address queries and null for everything else.
        IStunSocket socket = (IStunSocket) Proxy.newProxyInstance(IStunSocket.class.getClassLoader(),
                new Class[] {IStunSocket.class}, (p, m, a) -> {
                    if (m.getName().equals("attachRtpSession")) {
                        attached[0] = (Long) a[3];
                        attached[1] = (Long) a[6];
                    }
                    return m.getName().equals("getLocalAddress") || m.getName().equals("getRemoteAddress")
                            ? new InetSocketAddress("127.0.0.1", 40000) : null;
                });
        RtpSsrcInfo local = new RtpSsrcInfo();
        // The peer SSRC is fixed at 1234 so that the attach argument can be compared with it; the
        // local SSRC is whatever the no-argument constructor gives.
        RtpSsrcInfo peer = new RtpSsrcInfo(1234L);
        // The empty braces create an anonymous subclass of RtpSessionExtension.
        receiver = new RtpSessionExtension("bundled", Endpoint.createLocalForSocket(local, socket),
                Endpoint.createForSocket(peer, socket), LOG, 90000, 64, false, false) {
        };
        assertTrue(receiver.initialize(true, null, true, null, true, null, null, Collections.emptyList(), 2));
        assertEquals(1234L, attached[0]);
        assertEquals(local.getSsrc(), attached[1]);
    }

    @Test
    public void mediaAndNackCrossTheSessions() throws Exception {
        int senderPort = freePort();
        int receiverPort = freePort();
        RtpSsrcInfo senderSource = new RtpSsrcInfo();
        // The remote endpoint from session() has SSRC 0, so the receiver can only know the
        // sender's SSRC from its packets, as asserted after the sends.
        sender = session("sender", Endpoint.createLocal(senderSource, "127.0.0.1", senderPort, senderPort), receiverPort);
        receiver = session("receiver", Endpoint.createLocal(new RtpSsrcInfo(), "127.0.0.1", receiverPort, receiverPort), senderPort);

        BlockingQueue<RtpPacket> received = new LinkedBlockingQueue<>();
        // This callback runs on the session's receive side, so packets are handed over through the
        // queue.
        receiver.setRtpPacketListener((session, source, packet) -> received.add(packet));
        BlockingQueue<RtcpMessage> feedback = new LinkedBlockingQueue<>();
        // Only feedback messages are queued; sender reports are ignored.
        sender.setRtcpPacketListener(new RtcpPacketListener() {
            @Override
            public void onRtcpPacket(CongestionListener rtpSession, RtcpSenderReport report) {
            }

            @Override
            public void onRtcpPacket(CongestionListener rtpSession, RtcpMessage message) {
                feedback.add(message);
            }
        });
        assertTrue(sender.initialize(true, null, false, null, false, null, null, Collections.emptyList(), 0));
        assertTrue(receiver.initialize(true, null, false, null, false, null, null, Collections.emptyList(), 0));

        // Sequence number 105 is skipped, so 9 of 100 to 109 are sent and one gap is left.
        for (int seq = 100; seq < 110; seq++) {
            if (seq != 105) {
                RtpPacket packet = new RtpPacket();
                packet.setSequenceNumber(seq);
                packet.setTimestamp(3000L * seq);
                packet.setPayloadType(96);
                packet.setPayload(new byte[]{1, 2, 3});
                sender.sendRtpPacket(packet);
            }
        }
        for (int i = 0; i < 9; i++) {
            // If the poll times out, it returns null and getSsrc then fails the test.
            RtpPacket packet = received.poll(2, TimeUnit.SECONDS);
            assertEquals(senderSource.getSsrc(), packet.getSsrc());
        }
        assertEquals(senderSource.getSsrc(), receiver.getRemoteSsrc());
        // update is called before reading, so that the 105 gap is counted as the one lost packet.
        receiver.getRemoteSource(null).getStats().update();
        assertEquals(1, receiver.getRemoteSource(null).getStats().getCumulativeLost());

        receiver.sendNack(Collections.singletonList(105));
        RtcpMessage message = feedback.poll(2, TimeUnit.SECONDS);
        // Other feedback may arrive before the NACK, so messages are drained until a NACK comes; a
        // 2 s silence leaves null, and the test then fails on it.
        while (message != null && !(message instanceof GenericNackMessage)) {
            message = feedback.poll(2, TimeUnit.SECONDS);
        }
        List<Integer> lost = ((GenericNackMessage) message).getLostPacketIds();
        assertEquals(Collections.singletonList(105), lost);
    }

    /** Packets sent in time have a small jitter: the first packet's transit time is no difference. */
    @Test
    public void jitterOfPacketsSentInTimeStaysSmall() throws Exception {
        int senderPort = freePort();
        int receiverPort = freePort();
        sender = session("sender", Endpoint.createLocal(new RtpSsrcInfo(), "127.0.0.1", senderPort, senderPort), receiverPort);
        receiver = session("receiver", Endpoint.createLocal(new RtpSsrcInfo(), "127.0.0.1", receiverPort, receiverPort), senderPort);
        BlockingQueue<RtpPacket> received = new LinkedBlockingQueue<>();
        receiver.setRtpPacketListener((session, source, packet) -> received.add(packet));
        assertTrue(sender.initialize(true, null, false, null, false, null, null, Collections.emptyList(), 0));
        assertTrue(receiver.initialize(true, null, false, null, false, null, null, Collections.emptyList(), 0));
        for (int seq = 1; seq <= 10; seq++) {
            RtpPacket packet = new RtpPacket();
            packet.setSequenceNumber(seq);
            // 20 ms apart at 90 kHz, sent 20 ms apart
            packet.setTimestamp(1800L * seq);
            packet.setPayloadType(96);
            packet.setPayload(new byte[]{1, 2, 3});
            sender.sendRtpPacket(packet);
            // Each packet is waited for before the next is sent, so sends are spaced by the 20 ms
            // sleep plus the delivery time, matching the 1800-tick timestamp steps.
            assertTrue(received.poll(2, TimeUnit.SECONDS) != null);
            Thread.sleep(20);
        }
        // under 50 ms at 90 kHz, in the estimate's 1/16 units
        int jitter = receiver.getRemoteSource(null).getStats().getJitter();
        assertTrue("jitter " + jitter, jitter >= 0 && jitter < 4500 * 16);
    }

    /**
     * Both endpoints use one port for RTP and RTCP, and the remote SSRC starts at 0 so that it
     * must be learned.
     */
    private static RtpSessionExtension session(String name, Endpoint local, int remotePort) {
        Endpoint remote = Endpoint.createRemote(new RtpSsrcInfo(0L), "127.0.0.1", remotePort, remotePort);
        return new RtpSessionExtension(name, local, remote, LOG, 90000, 64, false, false) {
        };
    }

    /**
     * try-with-resources closes the probe socket, freeing the port for the session to bind.
     */
    private static int freePort() throws Exception {
        try (DatagramSocket socket = new DatagramSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
