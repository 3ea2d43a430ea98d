/*
 * Checks the RTSP pcap source on captures built with TestCaptures. Server answers go out as TCP
 * segments from port 554, their sequence numbers following on byte for byte, and media go out as
 * interleaved RTP frames on the same connection. The first test reads the stream's name, answers
 * and media count. The second replays the stream through a StreamSession whose channel is a proxy
 * recording writes. The third feeds a capture straight to the packet handler and counts what
 * reaches the sink.
 */
package com.norvanix.tools.rtsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norvanix.tools.TestCaptures;
import com.norvanix.tools.rtsp.capture.DataSink;
import com.norvanix.tools.rtsp.pcap.RtspPacketHandler;
import com.norvanix.tools.rtsp.session.StreamSession;

import io.pkts.Pcap;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.handler.codec.http.HttpMethod;
import org.jboss.netty.handler.codec.rtsp.RtspMethods;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A source of the pcap RTSP server: the recorded server answers (the unauthorized one left out)
 * and the interleaved media of one play session, named after the Content-Base.
 */
public class RtspPcapSourceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void capturedSessionGivesAnswersAndMediaUnderItsName() throws Exception {
        String sdp = "v=0\r\ns=cam\r\nm=video 0 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\na=control:trackID=0\r\n";
        // Five answers, one of them a 401 that the source is expected to leave out.
        String[] answers = {
                "RTSP/1.0 200 OK\r\nCSeq: 1\r\nPublic: OPTIONS, DESCRIBE, SETUP, PLAY\r\n\r\n",
                "RTSP/1.0 401 Unauthorized\r\nCSeq: 2\r\nWWW-Authenticate: Digest realm=\"r\", nonce=\"n\"\r\n\r\n",
                "RTSP/1.0 200 OK\r\nCSeq: 3\r\nContent-Base: rtsp://127.0.0.1:554/live/cam/\r\nContent-Type: application/sdp\r\n"
                        + "Content-Length: " + sdp.length() + "\r\n\r\n" + sdp,
                "RTSP/1.0 200 OK\r\nCSeq: 4\r\nTransport: RTP/AVP/TCP;unicast;interleaved=0-1\r\nSession: 7\r\n\r\n",
                "RTSP/1.0 200 OK\r\nCSeq: 5\r\nSession: 7\r\n\r\n"};
        TestCaptures capture = new TestCaptures();
        long seq = 1000;
        long time = 1_000_000;
        for (String answer : answers) {
            byte[] bytes = answer.getBytes(StandardCharsets.US_ASCII);
            // Each answer advances the clock by 1 ms and the TCP sequence by its length, so the
            // segments join up.
            capture.tcp(time += 1000, 554, 40000, seq, bytes);
            seq += bytes.length;
        }
        for (int i = 0; i < 3; i++) {
            // Interleaved frame: '$', channel 0, length 14, then a 12-byte RTP header with payload
            // type 96, sequence i, timestamp i*90 and SSRC 1, and two payload bytes, 18 bytes in
            // all.
            byte[] frame = {'$', 0, 0, 14, (byte) 0x80, 96, 0, (byte) i, 0, 0, 0, (byte) (i * 90), 0, 0, 0, 1, 0x65, 0x01};
            capture.tcp(time += 40000, 554, 40000, seq, frame);
            seq += frame.length;
        }
        File file = capture.write(folder.newFile("cam.pcap"));

        RTSPStream stream = new Source(file.toPath(), 554, false).getStream();

        assertEquals("cam", stream.getStreamName());
        // Four answers remain once the 401 is dropped.
        assertEquals(4, stream.getConfig().size());
        // The second kept answer is the one carrying the SDP.
        assertTrue(stream.getConfig().get(1).getContent().toString(StandardCharsets.US_ASCII).contains("trackID=0"));
        // Expects the three frames to be counted.
        assertTrue(stream.toString(), stream.toString().contains("data=3"));
    }

    /** A request the capture holds no answer for (a keep-alive) leaves PLAY without one; PLAY still streams. */
    @Test
    public void playAfterUnrecordedRequestStillStreams() throws Exception {
        String[] answers = {"RTSP/1.0 200 OK\r\nCSeq: 1\r\n\r\n",
                "RTSP/1.0 200 OK\r\nCSeq: 2\r\nContent-Base: rtsp://127.0.0.1:554/cam/\r\n\r\n",
                "RTSP/1.0 200 OK\r\nCSeq: 3\r\nSession: 7\r\n\r\n", "RTSP/1.0 200 OK\r\nCSeq: 4\r\nSession: 7\r\n\r\n"};
        TestCaptures capture = new TestCaptures();
        long seq = 1000;
        for (String answer : answers) {
            byte[] bytes = answer.getBytes(StandardCharsets.US_ASCII);
            // The sequence number doubles as the timestamp, which keeps packets in time order.
            capture.tcp(seq, 554, 40000, seq, bytes);
            seq += bytes.length;
        }
        capture.tcp(seq, 554, 40000, seq, new byte[] {'$', 0, 0, 14, (byte) 0x80, 96, 0, 1, 0, 0, 0, 90, 0, 0, 0, 1, 0x65, 0x01});
        RTSPStream stream = new Source(capture.write(folder.newFile("cam.pcap")).toPath(), 554, false).getStream();
        List<Object> written = new CopyOnWriteArrayList<>();
        // write records its argument; any other call returns true, which is what isOpen needs.
        Channel channel = (Channel) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Channel.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("write")) {
                        written.add(args[0]);
                        return null;
                    }
                    return true; // isOpen
                });

        StreamSession session = new StreamSession(channel, stream);
        for (HttpMethod method : new HttpMethod[] {RtspMethods.DESCRIBE, RtspMethods.SETUP, RtspMethods.SET_PARAMETER, RtspMethods.PLAY}) {
            session.handleMethod(method);
        }
        // Waits up to 100 × 20 ms = 2 s for writes that arrive asynchronously.
        for (int i = 0; i < 100 && written.size() < 4; i++) {
            Thread.sleep(20);
        }
        assertEquals("three recorded answers and the media frame", 4, written.size());
    }

    /** In client mode the client's pure ACK releases the server answer it acknowledges. */
    @Test
    public void clientAckReleasesServerAnswer() throws Exception {
        byte[] answer = "RTSP/1.0 200 OK\r\nCSeq: 1\r\n\r\n".getBytes(StandardCharsets.US_ASCII);
        // The 28-byte answer runs from seq 1000, so the client's ACK of 1028 covers exactly that
        // answer.
        File file = new TestCaptures().tcp(1000, 554, 40000, 1000, answer).ack(2000, 40000, 554, 1000 + answer.length)
                .write(folder.newFile("client.pcap"));
        List<Object> decoded = new CopyOnWriteArrayList<>();
        Pcap pcap = Pcap.openStream(file);
        pcap.loop(new RtspPacketHandler(new DataSink() {
            @Override
            public void onData(Object o, long arrivalTime) {
                decoded.add(o);
            }

            @Override
            public void eof() {
            }
        }, 554, false));
        pcap.close();
        // Exactly one object, the answer, reaches the sink.
        assertEquals(1, decoded.size());
    }
}
