package com.norvanix.tools.rtsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norvanix.tools.TestCaptures;

import java.io.File;
import java.nio.charset.StandardCharsets;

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
            capture.tcp(time += 1000, 554, 40000, seq, bytes);
            seq += bytes.length;
        }
        for (int i = 0; i < 3; i++) {
            byte[] frame = {'$', 0, 0, 14, (byte) 0x80, 96, 0, (byte) i, 0, 0, 0, (byte) (i * 90), 0, 0, 0, 1, 0x65, 0x01};
            capture.tcp(time += 40000, 554, 40000, seq, frame);
            seq += frame.length;
        }
        File file = capture.write(folder.newFile("cam.pcap"));

        RTSPStream stream = new Source(file.toPath(), 554, false).getStream();

        assertEquals("cam", stream.getStreamName());
        assertEquals(4, stream.getConfig().size());
        assertTrue(stream.getConfig().get(1).getContent().toString(StandardCharsets.US_ASCII).contains("trackID=0"));
        assertTrue(stream.toString(), stream.toString().contains("data=3"));
    }
}
