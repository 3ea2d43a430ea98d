/*
 * Feeds a fixture remote SDP for each publisher type into a fully initialized media session and
 * builds a sendonly answer from it. The answer is then checked so that no media line lists the
 * same format twice. Each run creates its own mock client, codec set and session and stops the
 * session afterwards, so no state is shared between runs. One case expects a ProtocolException
 * when the WebRTC offer has no audio section.
 */
package com.norvanix.tests.sdp;

import com.norvanix.media.session.MediaSession;
import com.norvanix.media.session.SessionFactory;
import com.norvanix.media.session2.AnswerDescriptionConfig;
import com.norvanix.media.session2.MediaDescriptionConfig;
import com.norvanix.media.PlayerType;
import com.norvanix.media.codec.Codecs;
import com.norvanix.media.codec.CodecMode;
import com.norvanix.media.sdp.SdpDirection;
import com.norvanix.media.test.mock.MockMediaClient;
import com.norvanix.sip.call.error.ProtocolException;
import com.norvanix.sdk.client.StreamingMediaClient;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.sdp.MediaDescription;
import javax.sdp.SessionDescription;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExpectedException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalSdpTest {

    private static final Logger LOG = LoggerFactory.getLogger(LocalSdpTest.class);
    /**
     * Types iterated by testPublishAllTypes; each name is also the key SdpFixtures.publishSdp uses
     * to pick its fixture.
     */
    private static List<String> PUBLISH_TYPES = new ArrayList<>();
    private static List<String> SUPPORTED_TYPES = new ArrayList<>();

    /**
     * Must stay public for JUnit to apply it; none() means an unexpected exception still fails
     * every test that sets no expectation.
     */
    @Rule
    public ExpectedException expectedException = ExpectedException.none();

    static {
        PUBLISH_TYPES.add("WebRTC");
        PUBLISH_TYPES.add("Flash");
        SUPPORTED_TYPES.add("WebRTC");
        SUPPORTED_TYPES.add("Flash");
        SUPPORTED_TYPES.add("MSE");
        SUPPORTED_TYPES.add("HLS");
        SUPPORTED_TYPES.add("WSPlayer");
    }

    @Test
    public void testPublishAllTypes() throws Exception {
        for (String type : PUBLISH_TYPES) {
            publishAndValidate(type, SdpFixtures.publishSdp(type));
        }
    }

    @Test
    public void testMissingAudioSdp() throws Exception {
        // Expectations are set before the call that throws, because the rule only checks the
        // exception that escapes the test method.
        expectedException.expect(ProtocolException.class);
        expectedException.expectMessage("Can not get audio SDP");
        publishAndValidate("WebRTC", SdpFixtures.WEBRTC_NO_AUDIO);
    }

    @Test
    public void testWebRtcPublish() throws Exception {
        publishAndValidate("WebRTC", SdpFixtures.WEBRTC_PUBLISH);
    }

    @Test
    public void testRtspPublishVariantB() throws Exception {
        publishAndValidate("RTSP", SdpFixtures.RTSP_VARIANT_B);
    }

    @Test
    public void testRtspPublishVariantA() throws Exception {
        publishAndValidate("RTSP", SdpFixtures.RTSP_VARIANT_A);
    }


    /**
     * The stream name is derived from the type (for example "PUBLISH-WebRTC"), so each type gets
     * its own mock client name.
     */
    private void publishAndValidate(String type, String rsdp) throws Exception {
        String streamName = "PUBLISH-" + type;
        MockMediaClient mc = new MockMediaClient(streamName);
        // The WebRTC flag picks the codec set, so "RTSP" and "Flash" sessions are built with the
        // non-WebRTC codecs.
        Codecs conf = Codecs.create(null, PlayerType.isWebRtc(type), CodecMode.STREAMING);
        StreamingMediaClient streamingMediaClient = new StreamingMediaClient(mc, true, true);
        MediaSession ms = SessionFactory.createInitializedSession(streamName, streamingMediaClient, type, false, false, null, conf, null);
        // The client is created before the session, so the session is attached afterwards to close
        // the loop between them.
        streamingMediaClient.setMediaSession(ms);
        // The remote SDP must be applied before createLocalSdp, since the answer is negotiated
        // against it.
        ms.setRemoteSDP(rsdp, false, false);
        SessionDescription sdp = ms.createLocalSdp(new AnswerDescriptionConfig(false, SdpDirection.sendonly),
                new MediaDescriptionConfig(false, SdpDirection.sendonly), null);
        System.out.println("LocalSDP:\n" + sdp);
        assertLocalMediaValid(sdp);
        // Not reached if an assertion fails, so a failing run leaves its session running.
        ms.stop();
    }

    private void assertLocalMediaValid(SessionDescription sdp) throws Exception {
        for (Object media : sdp.getMediaDescriptions(false)) {
            boolean b = hasUniqueFormats((MediaDescription) media);
            Assert.assertTrue("Local media description validation failed", b);
        }
    }

    private boolean hasUniqueFormats(MediaDescription mediaDescription) throws Exception {
        // true when no media format appears twice
        Vector formats = mediaDescription.getMedia().getMediaFormats(false);
        // Example: formats [111, 0, 111] give a set of size 2, and 3 != 2 returns false.
        Set uniqueFormats = new HashSet<>(formats);
        return formats.size() == uniqueFormats.size();
    }

}
