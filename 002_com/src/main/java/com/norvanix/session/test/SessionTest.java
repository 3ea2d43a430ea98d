/*
 * JUnit 4 tests for SfuSession, run after Server.main has been called once for the class. Each
 * test builds its own session from one shared LogProvider and drives one step of the offer/answer
 * flow. That step is either adding tracks and creating an offer, or setting a remote SDP and
 * creating an answer. Each test checks only that the results are non-null, then closes the
 * session. The stream and track ids are random per class load and are reused by every test that
 * builds tracks. The listener test records callbacks in flags and checks them after close.
 */
package com.norvanix.session.test;

import com.norvanix.media.sdp.SdpDirection;
import com.norvanix.media.test.TestSdpFactory;
import com.norvanix.rtp.stream.RtpSsrcInfo;
import com.norvanix.server.Server;
import com.norvanix.server.port.PortAllocationException;
import com.norvanix.routing.logging.LogProvider;
import com.norvanix.routing.session.MediaType;
import com.norvanix.routing.session.Session;
import com.norvanix.routing.session.SessionListener;
import com.norvanix.routing.session.SessionState;
import com.norvanix.routing.session.SfuSession;
import com.norvanix.sdp.error.SdpProcessingException;
import com.norvanix.track.model.Track;
import com.norvanix.track.model.TrackFactory;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.sdp.SdpException;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Ignore;
import org.junit.Test;

public class SessionTest {

    /**
     * Both the audio and the video tracks below are built with this one stream id.
     */
    private static final String streamId = UUID.randomUUID().toString();
    private static final String audioTrackId = UUID.randomUUID().toString();
    private static final String videoTrackId = UUID.randomUUID().toString();
    /**
     * Built once and passed to every SfuSession constructor in the tests.
     */
    private static final LogProvider serverConfig = LogProvider.createDefault("1");


    @BeforeClass
    public static void startServer() throws IOException {
        // Calls the server's entry point with no arguments once, before any test runs. Nothing in
        // this class stops it afterwards.
        Server.main(new String[]{});
    }

    /**
     * The body is empty, so this test fails only when startServer throws.
     */
    @Test
    public void testEmpty() {

    }

    @Test
    public void testClose() throws PortAllocationException, IOException {
        // Builds and closes a session with nothing in between. It passes if neither call throws.
        SfuSession session = new SfuSession(serverConfig);
        session.close();
    }

    @Test
    public void testGetId() throws PortAllocationException, IOException {
        SfuSession session = new SfuSession(serverConfig);
        Assert.assertNotNull(session.getId());
        session.close();
    }

    @Test
    public void testGetState() throws PortAllocationException, IOException {
        SfuSession session = new SfuSession(serverConfig);
        // Only non-null is checked, so any state value passes.
        Assert.assertNotNull(session.getState());
        session.close();
    }

    @Test
    public void testAddMedia() throws PortAllocationException, IOException, SdpProcessingException, SdpException {
        SfuSession session = new SfuSession(serverConfig);
        List<Track> tracks = new ArrayList<>(2);
        // The two tracks differ only in id, media type and the "0"/"1" string. Both have the same
        // nulls, empty RtpSsrcInfo objects, empty map and empty list, and both are sendonly.
        tracks.add(TrackFactory.newTrack(
                audioTrackId,
                streamId,
                null,
                null,
                MediaType.AUDIO,
                "0",
                null,
                new RtpSsrcInfo(),
                new RtpSsrcInfo(),
                new HashMap<>(),
                new ArrayList<>(),
                SdpDirection.sendonly));
        tracks.add(TrackFactory.newTrack(
                videoTrackId,
                streamId,
                null,
                null,
                MediaType.VIDEO,
                "1",
                null,
                new RtpSsrcInfo(),
                new RtpSsrcInfo(),
                new HashMap<>(),
                new ArrayList<>(),
                SdpDirection.sendonly));
        // Tracks are added before createOffer, so the offer is built from a session that already
        // holds both, with isClone passed as true.
        session.addTracks(tracks, true);
        session.createOffer();
        // Checks only that a local SDP exists, not what media sections it has.
        Assert.assertNotNull(session.getLocalSdp());
        session.close();
    }

    @Test
    public void testRemoteSdp() throws PortAllocationException, IOException, ParseException, SdpException, SdpProcessingException {
        SfuSession session = new SfuSession(serverConfig);
        // The remote offer is set first, and the answer is then created in reply to it.
        session.setRemoteSdp(TestSdpFactory.CHROMIUM_LATEST_SIMULCAST);
        session.createAnswer();
        Assert.assertNotNull(session.getLocalSdp());
        session.close();
    }

    @Test
    public void testParseMediaDescriptions() throws PortAllocationException, IOException, ParseException, SdpException, SdpProcessingException {
        SfuSession session = new SfuSession(serverConfig);
        // An inline offer with a BUNDLE group of mids 0 and 1. The audio section lists five
        // payload types and the video section lists eight. Four of the video types are rtx entries
        // tied to a base type by apt, and an FID ssrc-group pairs two video SSRCs.
        session.setRemoteSdp("v=0\n" +
                "o=mozilla...THIS_IS_SDPARTA-82.0.3 8561393964642511956 0 IN IP4 0.0.0.0\n" +
                "s=-\n" +
                "t=0 0\n" +
                "a=sendrecv\n" +
                "a=fingerprint:sha-256 50:62:2B:CA:B0:3E:B2:07:98:C6:5C:A4:BB:DB:22:1C:C8:D9:2F:D4:23:06:3C:FE:BA:B3:64:E3:6F:00:D0:E5\n" +
                "a=group:BUNDLE 0 1\n" +
                "a=ice-options:trickle\n" +
                "a=msid-semantic:WMS *\n" +
                "m=audio 9 UDP/TLS/RTP/SAVPF 109 9 0 8 101\n" +
                "c=IN IP4 0.0.0.0\n" +
                "a=sendonly\n" +
                "a=extmap:1 urn:ietf:params:rtp-hdrext:ssrc-audio-level\n" +
                "a=extmap:2/recvonly urn:ietf:params:rtp-hdrext:csrc-audio-level\n" +
                "a=extmap:3 urn:ietf:params:rtp-hdrext:sdes:mid\n" +
                "a=fmtp:109 maxplaybackrate=48000;stereo=1;useinbandfec=1\n" +
                "a=fmtp:101 0-15\n" +
                "a=ice-pwd:46fd3a417719bc12ed0ce879f12505b8\n" +
                "a=ice-ufrag:70ab6774\n" +
                "a=mid:0\n" +
                "a=msid:{eedb8d0b-2a5e-477b-a931-42c348bef405} {60bf9710-5cc3-48a9-9cd2-0c74947270e1}\n" +
                "a=rtcp-mux\n" +
                "a=rtpmap:109 opus/48000/2\n" +
                "a=rtpmap:9 G722/8000/1\n" +
                "a=rtpmap:0 PCMU/8000\n" +
                "a=rtpmap:8 PCMA/8000\n" +
                "a=rtpmap:101 telephone-event/8000\n" +
                "a=setup:actpass\n" +
                "a=ssrc:1306680369 cname:{71b14369-47de-48c4-8096-c0fa8d65251b}\n" +
                "m=video 9 UDP/TLS/RTP/SAVPF 120 124 121 125 126 127 97 98\n" +
                "c=IN IP4 0.0.0.0\n" +
                "a=sendonly\n" +
                "a=extmap:3 urn:ietf:params:rtp-hdrext:sdes:mid\n" +
                "a=extmap:4 http://www.webrtc.org/experiments/rtp-hdrext/abs-send-time\n" +
                "a=extmap:5 urn:ietf:params:rtp-hdrext:toffset\n" +
                "a=extmap:6/recvonly http://www.webrtc.org/experiments/rtp-hdrext/playout-delay\n" +
                "a=extmap:7 http://www.ietf.org/id/draft-holmer-rmcat-transport-wide-cc-extensions-01\n" +
                "a=fmtp:126 profile-level-id=42e01f;level-asymmetry-allowed=1;packetization-mode=1\n" +
                "a=fmtp:97 profile-level-id=42e01f;level-asymmetry-allowed=1\n" +
                "a=fmtp:120 max-fs=12288;max-fr=60\n" +
                "a=fmtp:124 apt=120\n" +
                "a=fmtp:121 max-fs=12288;max-fr=60\n" +
                "a=fmtp:125 apt=121\n" +
                "a=fmtp:127 apt=126\n" +
                "a=fmtp:98 apt=97\n" +
                "a=ice-pwd:46fd3a417719bc12ed0ce879f12505b8\n" +
                "a=ice-ufrag:70ab6774\n" +
                "a=mid:1\n" +
                "a=msid:{eedb8d0b-2a5e-477b-a931-42c348bef405} {72dd9ba9-64d3-48fb-8bf9-e2d435abfe68}\n" +
                "a=rtcp-fb:120 nack\n" +
                "a=rtcp-fb:120 nack pli\n" +
                "a=rtcp-fb:120 ccm fir\n" +
                "a=rtcp-fb:120 goog-remb\n" +
                "a=rtcp-fb:120 transport-cc\n" +
                "a=rtcp-fb:121 nack\n" +
                "a=rtcp-fb:121 nack pli\n" +
                "a=rtcp-fb:121 ccm fir\n" +
                "a=rtcp-fb:121 goog-remb\n" +
                "a=rtcp-fb:121 transport-cc\n" +
                "a=rtcp-fb:126 nack\n" +
                "a=rtcp-fb:126 nack pli\n" +
                "a=rtcp-fb:126 ccm fir\n" +
                "a=rtcp-fb:126 goog-remb\n" +
                "a=rtcp-fb:126 transport-cc\n" +
                "a=rtcp-fb:97 nack\n" +
                "a=rtcp-fb:97 nack pli\n" +
                "a=rtcp-fb:97 ccm fir\n" +
                "a=rtcp-fb:97 goog-remb\n" +
                "a=rtcp-fb:97 transport-cc\n" +
                "a=rtcp-mux\n" +
                "a=rtcp-rsize\n" +
                "a=rtpmap:120 VP8/90000\n" +
                "a=rtpmap:124 rtx/90000\n" +
                "a=rtpmap:121 VP9/90000\n" +
                "a=rtpmap:125 rtx/90000\n" +
                "a=rtpmap:126 H264/90000\n" +
                "a=rtpmap:127 rtx/90000\n" +
                "a=rtpmap:97 H264/90000\n" +
                "a=rtpmap:98 rtx/90000\n" +
                "a=setup:actpass\n" +
                "a=ssrc:1468308809 cname:{71b14369-47de-48c4-8096-c0fa8d65251b}\n" +
                "a=ssrc:1463407410 cname:{71b14369-47de-48c4-8096-c0fa8d65251b}\n" +
                "a=ssrc-group:FID 1468308809 1463407410");
        session.createAnswer();
        Assert.assertNotNull(session.getLocalSdp());
        // An empty track list makes this loop assert nothing, and a null list fails the test with
        // a NullPointerException. Otherwise each parsed track must return a non-null getCodecs
        // result.
        for (Track track: session.getTracks()) {
            Assert.assertNotNull(track.getCodecs());
        }
        session.close();
    }

    @Test
    public void testGetRemoteSdp() throws PortAllocationException, IOException, ParseException, SdpException, SdpProcessingException {
        SfuSession session = new SfuSession(serverConfig);
        session.setRemoteSdp(TestSdpFactory.CHROMIUM_LATEST);
        // Checks only the stored remote SDP; no answer is created.
        Assert.assertNotNull(session.getRemoteSdp());
        session.close();
    }

    /**
     * Skipped by JUnit. It would answer a remote offer, then add two tracks and create a new offer
     * on the same session.
     */
    @Test
    @Ignore
    public void testSimulcastIgnored() throws PortAllocationException, IOException, ParseException, SdpException, SdpProcessingException {
        SfuSession session = new SfuSession(serverConfig);
        session.setRemoteSdp(TestSdpFactory.CHROMIUM_LATEST_SIMULCAST);
        Assert.assertNotNull(session.getRemoteSdp());
        session.createAnswer();
        Assert.assertNotNull(session.getLocalSdp());

        // The same two sendonly tracks as in testAddMedia, added after the answer and before the
        // second createOffer.
        List<Track> tracks = new ArrayList<>(2);
        tracks.add(TrackFactory.newTrack(
                audioTrackId,
                streamId,
                null,
                null,
                MediaType.AUDIO,
                "0",
                null,
                new RtpSsrcInfo(),
                new RtpSsrcInfo(),
                new HashMap<>(),
                new ArrayList<>(),
                SdpDirection.sendonly));
        tracks.add(TrackFactory.newTrack(
                videoTrackId,
                streamId,
                null,
                null,
                MediaType.VIDEO,
                "1",
                null,
                new RtpSsrcInfo(),
                new RtpSsrcInfo(),
                new HashMap<>(),
                new ArrayList<>(),
                SdpDirection.sendonly));

        session.addTracks(tracks, true);
        session.createOffer();
        Assert.assertNotNull(session.getLocalSdp());
    }

    @Test
    public void testListenerCallbacks() throws PortAllocationException, IOException, ParseException, SdpException, SdpProcessingException {
        SfuSession session = new SfuSession(serverConfig);
        // AtomicBoolean lets the anonymous listener set flags held in final locals, and a write
        // made on another thread would also be seen here.
        AtomicBoolean tracksAdded = new AtomicBoolean(false);
        AtomicBoolean tracksRemoved = new AtomicBoolean(false);
        AtomicBoolean stateChanged = new AtomicBoolean(false);
        AtomicBoolean disposed = new AtomicBoolean(false);

        session.addListener(new SessionListener() {
            @Override
            public void onTracksAdded(Session session, List<Track> added) {
                tracksAdded.set(true);
            }

            @Override
            public void onTracksRemoved(Session session, List<Track> removed) {
                tracksRemoved.set(true);
            }

            @Override
            public void onStateChanged(Session session, SessionState state) {
                stateChanged.set(true);
            }

            // Left empty, so this test sets no expectation on onStable.
            @Override
            public void onStable(Session session) {

            }

            @Override
            public void onDisposed(Session session) {
                disposed.set(true);
            }
        });

        // The listener is added before the remote SDP is set, so any callback raised while the
        // offer is processed and answered is recorded.
        session.setRemoteSdp(TestSdpFactory.CHROMIUM_LATEST_SIMULCAST);
        Assert.assertNotNull(session.getRemoteSdp());
        session.createAnswer();
        // close runs before the last checks, so getLocalSdp is expected to still return a value
        // after close, and onDisposed must already have fired.
        session.close();
        Assert.assertNotNull(session.getLocalSdp());
        // The test never calls addTracks, so onTracksAdded is expected to fire from handling the
        // remote offer or the answer alone. These assertions run right after close with no wait,
        // so they pass only if each callback has run by the time close returns.
        Assert.assertTrue(tracksAdded.get());
        Assert.assertTrue(stateChanged.get());
        Assert.assertTrue(disposed.get());
    }
}
