/*
 * Runs the real session implementation through SDP offer and answer against a started server:
 * creating and closing sessions, building a local offer for sendonly audio and video tracks,
 * answering remote offers with audio and video, simulcast and a data channel, and firing listener
 * events. Server.main runs once, before any test. Each test makes its own session with the shared
 * log provider and closes it at the end, except the ignored simulcast-track test. The stream and
 * track ids are random per class load and shared by the tests that build tracks.
 */
package com.norvanix.testsuite.sdp;

import com.norvanix.core.stream.MediaStreamInfo;
import com.norvanix.media.sdp.SdpDirection;
import com.norvanix.media.test.TestSdpFactory;
import com.norvanix.server.remote.webrtc.AgentException;
import com.norvanix.server.Server;
import com.norvanix.sfu.error.SfuException;
import com.norvanix.sfu.logging.LogProvider;
import com.norvanix.sfu.session.MediaType;
import com.norvanix.sfu.session.NegotiationState;
import com.norvanix.sfu.session.SfuSession;
import com.norvanix.sfu.session.SfuSessionImpl;
import com.norvanix.sfu.session.SfuSessionListener;
import com.norvanix.sfu.track.Track;
import com.norvanix.sfu.track.TrackFactory;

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

public class SdpNegotiationTest {

    /**
     * One stream id groups the audio and video tracks while the two track ids keep each track
     * distinct; random UUIDs keep them unique per class load.
     */
    private static final String streamId = UUID.randomUUID().toString();
    private static final String audioTrackId = UUID.randomUUID().toString();
    private static final String videoTrackId = UUID.randomUUID().toString();
    private static final LogProvider client = LogProvider.createDefault("1");

    @BeforeClass
    public static void startServer() throws IOException {
        // If the server fails to start, JUnit fails every test in the class, including emptyCheck.
        Server.main(new String[]{});
    }

    @Test
    public void createAndCloseSession() throws AgentException, IOException {
        // Only the constructor and close run, so this checks that a session with no SDP and no
        // tracks can be torn down.
        SfuSessionImpl connection = new SfuSessionImpl(client);
        connection.close();
    }

    @Test
    public void checkSessionId() throws AgentException, IOException {
        SfuSessionImpl connection = new SfuSessionImpl(client);
        // Checks only that an id exists right after construction.
        Assert.assertNotNull(connection.getSessionId());
        connection.close();
    }

    @Test
    public void checkSessionState() throws AgentException, IOException {
        SfuSessionImpl connection = new SfuSessionImpl(client);
        // Checks only that some state exists right after construction, not which one.
        Assert.assertNotNull(connection.getState());
        connection.close();
    }

    @Test
    public void negotiateAudioVideo() throws AgentException, IOException, SfuException, SdpException {
        SfuSessionImpl connection = new SfuSessionImpl(client);
        List<Track> tracks = new ArrayList<>(2);
        // Both tracks share the stream id and differ in track id, media type and the string
        // argument, with empty stream info, maps and lists and the sendonly direction.
        tracks.add(TrackFactory.createTrack(audioTrackId, streamId, null, null, MediaType.AUDIO, "0", null, new MediaStreamInfo(), new MediaStreamInfo(), new HashMap<>(), new ArrayList<>(), SdpDirection.sendonly, null));
        tracks.add(TrackFactory.createTrack(videoTrackId, streamId, null, null, MediaType.VIDEO, "1", null, new MediaStreamInfo(), new MediaStreamInfo(), new HashMap<>(), new ArrayList<>(), SdpDirection.sendonly, null));
        // Tracks are added before createOffer, and true is passed as the propagate flag.
        connection.addTracks(tracks, true);
        connection.createOffer();
        // A non-null local SDP is the only check; whether the tracks appear in it is not
        // inspected.
        Assert.assertNotNull(connection.getLocalSdp());
        connection.close();
    }

    @Test
    public void negotiateChromeSimulcast() throws AgentException, IOException, SfuException, SdpException, ParseException {
        SfuSessionImpl connection = new SfuSessionImpl(client);
        // The answer is built from the remote offer, so setRemoteSdp has to come before
        // createAnswer; TestSdpFactory supplies the simulcast offer text.
        connection.setRemoteSdp(TestSdpFactory.CHROMIUM_LATEST_SIMULCAST);
        connection.createAnswer();
        Assert.assertNotNull(connection.getLocalSdp());
        connection.close();
    }

    @Test
    public void negotiateFirefoxSdp() throws AgentException, IOException, SfuException, SdpException, ParseException {
        SfuSessionImpl connection = new SfuSessionImpl(client);
        // An inline offer with bundled audio and video sections, both sendonly, using mids 0 and
        // 1; the video section pairs two SSRCs in an FID group, the standard way to tie a
        // retransmission stream to its primary.
        connection.setRemoteSdp("v=0\n" +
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
        connection.createAnswer();
        Assert.assertNotNull(connection.getLocalSdp());
        // If the answer yields no tracks the loop asserts nothing and the test still passes;
        // otherwise every track must carry a payload map.
        for (Track track : connection.getTracks()) {
            Assert.assertNotNull(track.getPayloadMap());
        }
        connection.close();
    }

    @Test
    public void negotiateChrome() throws AgentException, IOException, ParseException, SdpException, SfuException {
        SfuSessionImpl connection = new SfuSessionImpl(client);
        connection.setRemoteSdp(TestSdpFactory.CHROMIUM_LATEST);
        // Stops after applying the remote offer and checks it was stored; no answer is created.
        Assert.assertNotNull(connection.getRemoteSdp());
        connection.close();
    }

    /**
     * Ignored, so it never runs; it combines answering a simulcast offer with then offering local
     * sendonly tracks on the same session.
     */
    @Test
    @Ignore
    public void negotiateSimulcastTracks() throws AgentException, IOException, ParseException, SdpException, SfuException {
        SfuSessionImpl connection = new SfuSessionImpl(client);
        connection.setRemoteSdp(TestSdpFactory.CHROMIUM_LATEST_SIMULCAST);
        Assert.assertNotNull(connection.getRemoteSdp());
        connection.createAnswer();
        // Local SDP must already exist after the answer, before any local tracks are added.
        Assert.assertNotNull(connection.getLocalSdp());
        List<Track> uplinkTracks = new ArrayList<>(2);
        uplinkTracks.add(TrackFactory.createTrack(audioTrackId, streamId, null, null, MediaType.AUDIO, "0", null, new MediaStreamInfo(), new MediaStreamInfo(), new HashMap<>(), new ArrayList<>(), SdpDirection.sendonly, null));
        uplinkTracks.add(TrackFactory.createTrack(videoTrackId, streamId, null, null, MediaType.VIDEO, "1", null, new MediaStreamInfo(), new MediaStreamInfo(), new HashMap<>(), new ArrayList<>(), SdpDirection.sendonly, null));
        // After the answer completes, new local tracks are added and a fresh offer is created on
        // the same session, which is a renegotiation.
        connection.addTracks(uplinkTracks, true);
        connection.createOffer();
        Assert.assertNotNull(connection.getLocalSdp());
    }

    @Test
    public void reportRemoteTrackEvents() throws AgentException, IOException, ParseException, SdpException, SfuException {
        SfuSessionImpl connection = new SfuSessionImpl(client);
        // AtomicBooleans give the anonymous listener mutable flags, since an inner class can only
        // capture effectively final locals.
        AtomicBoolean added = new AtomicBoolean(false);
        AtomicBoolean removed = new AtomicBoolean(false);
        AtomicBoolean negotiate = new AtomicBoolean(false);
        AtomicBoolean close = new AtomicBoolean(false);
        // The listener is added before the remote SDP is set, so events raised while applying it
        // and answering are recorded.
        connection.addListener(new SfuSessionListener() {
            @Override
            public void onAddRemoteTracks(SfuSession session, List<Track> tracks) {
                added.set(true);
            }
            @Override
            public void onRemoveRemoteTracks(SfuSession session, List<Track> tracks) {
                removed.set(true);
            }
            @Override
            public void onNegotiationNeeded(SfuSession session, NegotiationState state) {
                negotiate.set(true);
            }
            @Override
            public void onStable(SfuSession session) {
            }
            @Override
            public void onClose(SfuSession session) {
                close.set(true);
            }
        });
        // onAddRemoteTracks and onNegotiationNeeded are expected to fire while this offer is
        // applied or answered.
        connection.setRemoteSdp(TestSdpFactory.CHROMIUM_LATEST_SIMULCAST);
        Assert.assertNotNull(connection.getRemoteSdp());
        connection.createAnswer();
        // Closing comes before the assertions so onClose has fired by the time the close flag is
        // checked; getLocalSdp is read after close and must still be non-null.
        connection.close();
        Assert.assertNotNull(connection.getLocalSdp());
        // The removed flag is recorded but not asserted; only added, negotiate and close must have
        // fired.
        Assert.assertTrue(added.get());
        Assert.assertTrue(negotiate.get());
        Assert.assertTrue(close.get());
    }

    /**
     * Has no body, so it passes whenever the class setup succeeds.
     */
    @Test
    public void emptyCheck() {
    }

    @Test
    public void negotiateDataChannel() throws AgentException, IOException, SdpException, SfuException, ParseException {
        SfuSessionImpl connection = new SfuSessionImpl(client);
        // An offer with a single application section for a data channel over UDP/DTLS/SCTP,
        // bundled under mid 0, with no audio or video.
        connection.setRemoteSdp("v=0\n" +
                "o=- 5960999081441380500 2 IN IP4 127.0.0.1\n" +
                "s=-\n" +
                "t=0 0\n" +
                "a=group:BUNDLE 0\n" +
                "a=extmap-allow-mixed\n" +
                "a=msid-semantic: WMS\n" +
                "m=application 9 UDP/DTLS/SCTP webrtc-datachannel\n" +
                "c=IN IP4 0.0.0.0\n" +
                "a=ice-ufrag:Igmg\n" +
                "a=ice-pwd:l/RSp9me2Ae9kIt8TaG/Kno7\n" +
                "a=ice-options:trickle\n" +
                "a=fingerprint:sha-256 58:80:03:10:80:27:79:2D:98:AC:2C:2D:E4:DB:75:CE:6A:99:65:CA:2B:2B:F7:A3:06:87:F6:35:2B:05:32:3C\n" +
                "a=setup:actpass\n" +
                "a=mid:0\n" +
                "a=sctp-port:5000\n" +
                "a=max-message-size:262144");
        Assert.assertNotNull(connection.getRemoteSdp());
        // Checks only that an answer can be produced for a data-channel-only offer.
        connection.createAnswer();
        Assert.assertNotNull(connection.getLocalSdp());
        connection.close();
    }
}
