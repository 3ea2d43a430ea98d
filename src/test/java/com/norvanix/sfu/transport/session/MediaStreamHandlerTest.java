/*
 * Creates an audio track whose codec is G711Ulaw set to payload type 105. It opens an
 * AudioRtpSession from a local loopback port to a DatagramSocket acting as the remote peer, and
 * links track and session through a MediaStreamHandler. A packet with payload type 8 and SSRC 3333
 * is then pushed into the track's sink, and the first RTP packet reaching the remote socket must
 * carry 105 and the session's local SSRC 1111.
 */
package com.norvanix.sfu.transport.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norvanix.core.stream.MediaStreamInfo;
import com.norvanix.media.codec.audio.g711.G711Ulaw;
import com.norvanix.media.sdp.SdpDirection;
import com.norvanix.media.sync.SessionSynchronizer;
import com.norvanix.media.test.mock.MockMediaClient;
import com.norvanix.participant.Endpoint;
import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.rtp.rtcp.AudioRtpSession;
import com.norvanix.rtp.stream.RtpSsrcInfo;
import com.norvanix.server.commons.rmi.data.impl.Stream;
import com.norvanix.sfu.logging.ClientLogProvider;
import com.norvanix.sfu.session.MediaType;
import com.norvanix.sfu.track.Track;
import com.norvanix.sfu.track.TrackFactory;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;

public class MediaStreamHandlerTest {

    /**
     * A packet routed to a track leaves through the track's RTP session with the payload type of
     * the codec negotiated for that track and the session's own SSRC.
     */
    @Test
    public void routedPacketTakesNegotiatedPayloadType() throws Exception {
        int localPort;
        // A free port is found by binding and closing a probe socket, so the session can bind it
        // next; another process could take it in between.
        try (DatagramSocket probe = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            localPort = probe.getLocalPort();
        }
        try (DatagramSocket remote = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            // With no packet within 3 s, receive throws SocketTimeoutException and the test fails.
            remote.setSoTimeout(3000);
            Track track = TrackFactory.createTrack("t1", "s1", null, null, MediaType.AUDIO, "0", null,
                    new MediaStreamInfo(1111), new MediaStreamInfo(), new HashMap<>(), new ArrayList<>(), SdpDirection.sendonly, null);
            G711Ulaw codec = new G711Ulaw();
            // 105 differs from the packet's own type 8, so the assertion can tell a rewrite from a
            // pass-through.
            codec.setPt(105);
            track.setCodec(codec);
            MockMediaClient client = new MockMediaClient("c");
            // Local SSRC 1111, remote 2222; each endpoint repeats one port for RTP and RTCP, so
            // both kinds arrive at the remote socket.
            AudioRtpSession session = new AudioRtpSession("t1",
                    Endpoint.createLocal(new RtpSsrcInfo(1111), "127.0.0.1", localPort, localPort),
                    Endpoint.createRemote(new RtpSsrcInfo(2222), "127.0.0.1", remote.getLocalPort(), remote.getLocalPort()),
                    client, false);
            // The handler is not kept; the test relies on its construction alone to route the
            // track's sink into the session.
            new MediaStreamHandler(track, session, new SessionSynchronizer(client, new Stream()), new ClientLogProvider("c", "t"));
            // The session must initialize successfully before any packet is sent.
            assertTrue(session.initialize(true, null, false, new HashMap<>(), true, "cname", SdpDirection.sendonly, new ArrayList<>(), 1));
            try {
                // SSRC 3333 and type 8 are both expected to be replaced on the way out.
                RtpPacket packet = RtpPacket.create(3333);
                packet.setPayloadType(8);
                packet.setSequenceNumber(7);
                packet.setPayload(new byte[] {1, 2, 3});
                track.getSink().sendPacket(packet);

                RtpPacket sent;
                do {
                    DatagramPacket datagram = new DatagramPacket(new byte[1500], 1500);
                    remote.receive(datagram);
                    sent = RtpPacket.parse(Arrays.copyOf(datagram.getData(), datagram.getLength()));
                } while (sent.getPayloadType() >= 64 && sent.getPayloadType() <= 95); // RTCP (RFC 5761)
                assertEquals(105, sent.getPayloadType());
                assertEquals(1111, sent.getSsrc());
            } finally {
                // Closing in finally frees the session's port even when an assertion fails.
                session.close();
            }
        }
    }
}
