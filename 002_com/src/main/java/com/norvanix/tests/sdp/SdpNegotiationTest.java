/*
 * Parses fixture WebRTC and Flash offers and runs each media description through an SdpProcessor
 * bound to a freshly initialized session. The results are collected by media type and then checked
 * for address, direction, transport, ports, rtcp-mux, SSRC, header extensions and codec lookup and
 * removal. The checks split into a shared media-description check and per-type audio and video
 * checks. Each check runs after process() has filled the SdpMediaInfo, so the map must be complete
 * before any assertion reads it. The two tests differ mainly in what they expect: WebRTC offers
 * carry feedback, extensions and dynamic codecs, while the Flash offer expects none of these.
 */
package com.norvanix.tests.sdp;

import com.norvanix.media.session.MediaSession;
import com.norvanix.media.session.SessionFactory;
import com.norvanix.media.codec.Codecs;
import com.norvanix.media.codec.CodecMode;
import com.norvanix.media.sdp.SdpDirection;
import com.norvanix.media.sdp.SdpMediaInfo;
import com.norvanix.media.sdp.SdpProcessor;
import com.norvanix.media.test.mock.MockMediaClient;
import com.norvanix.rtp.HeaderExtensionType;
import com.norvanix.sdk.client.StreamingMediaClient;

import java.util.HashMap;
import java.util.Map;

import javax.sdp.MediaDescription;
import javax.sdp.SessionDescription;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * <p>SDP negotiation tests</p>
 */
public class SdpNegotiationTest {

    /**
     * Payload type numbers the fixture offers are expected to assign; findCodec looks codecs up by
     * these numbers.
     */
    private final static int OPUS_PAYLOAD_TYPE = 111;
    private final static int VP8_PAYLOAD_TYPE = 96;
    private final static int VP9_PAYLOAD_TYPE = 98;
    private final static int H264_PAYLOAD_TYPE = 127;
    /**
     * H.264 number used in the Flash offer, in place of 127 in the WebRTC offer.
     */
    private final static int H264_ALT_PAYLOAD_TYPE = 119;

    @Test
    public void testWebRtcOffer() throws Exception {
        String sessionName = "WebRTC-TEST";
        MockMediaClient mc = new MockMediaClient(sessionName);
        // true selects the WebRTC codec set, matching the "WebRTC" type given to the session.
        Codecs conf = Codecs.create(null, true, CodecMode.STREAMING);
        MediaSession ms = SessionFactory.createInitializedSession(sessionName, new StreamingMediaClient(mc, true, true), "WebRTC", false, false, null, conf, null);
        SessionDescription offer = SdpFixtures.parse(SdpFixtures.WEBRTC_OFFER);
        @SuppressWarnings("unchecked")
        Map<String, SdpMediaInfo> rmd = new HashMap<>();
        for (Object media : offer.getMediaDescriptions(false)) {
            MediaDescription md = (MediaDescription) media;
            // Each media line gets its own processor sharing the session and codec set; no local
            // media is passed in.
            SdpMediaInfo mediaInfo = new SdpProcessor(ms, md, null, null, false, false, conf);
            // process() must run before any getter is read, as it fills the fields the checks
            // assert on.
            mediaInfo.process("0.0.0.0", true);
            // Keyed by media type, so a second audio or video line would replace the first.
            rmd.put(md.getMedia().getMediaType(), mediaInfo);
        }
        SdpMediaInfo ard = rmd.get("audio");
        // Each media info is expected to inherit the session-level connection address from the
        // offer.
        assertEquals("Connection address mismatch", offer.getConnection().getAddress(), ard.getRemoteAddress());
        checkWebRtcMediaDescription(ard, "audio");
        checkWebRtcAudio(ard, conf);
        SdpMediaInfo vrd = rmd.get("video");
        assertEquals("Connection address mismatch", offer.getConnection().getAddress(), vrd.getRemoteAddress());
        checkWebRtcMediaDescription(vrd, "video");
        checkWebRtcVideo(vrd, conf);
    }

    private void checkWebRtcAudio(SdpMediaInfo ard, Codecs conf) {
        assertEquals("Media type mismatch", "audio", ard.getLegacyField());
        // WebRTC publish audio with transport-cc rtcp-fb
        assertTrue("Audio media type doesn't contains rtcp_fb transport-cc", ard.hasRtcpFeedback("transport-cc"));
        assertNotNull("Failed to find opus codec", ard.findCodec(OPUS_PAYLOAD_TYPE));
        // PCMA (payload type 8) is looked up in the codec set and removed; findCodec must then
        // return null whether or not the offer listed it.
        ard.removeCodec(conf.getCodecByPt(8));
        assertNull("Failed to remove PCMA", ard.findCodec(8));
        // Only checks that at least one remote format remains after the removal.
        assertNotEquals("Audio formats size mismatch", 0, ard.getRemoteFormats().size());
    }

    private void checkWebRtcVideo(SdpMediaInfo vrd, Codecs conf) {
        assertEquals("Media type mismatch", "video", vrd.getLegacyField());
        assertNotEquals("Video formats size mismatch", 0, vrd.getRemoteFormats().size());
        // WebRTC publish video with goog-remb rtcp-fb
        assertTrue("Video media type doesn't contains rtcp_fb goog-remb", vrd.hasRtcpFeedback("goog-remb"));
        assertNotNull("Failed to find VP8 codec", vrd.findCodec(VP8_PAYLOAD_TYPE));
        assertNotNull("Failed to find VP9 codec", vrd.findCodec(VP9_PAYLOAD_TYPE));
        assertNotNull("Failed to find H264 codec", vrd.findCodec(H264_PAYLOAD_TYPE));
        // The VP8 codec object comes from the codec set, not from the media info, so removal has
        // to match that instance or its payload type.
        vrd.removeCodec(conf.getCodecByPt(VP8_PAYLOAD_TYPE));
        assertNull("Failed to remove VP8", vrd.findCodec(VP8_PAYLOAD_TYPE));
    }

    /**
     * Shared by audio and video; the parameter name ard is kept for both.
     */
    private void checkWebRtcMediaDescription(SdpMediaInfo ard, String type) {
        assertTrue(type + " media type doesn't contains rtp extension urn:ietf:params:rtp-hdrext:sdes:rtp-stream-id", ard.hasExtmap("urn:ietf:params:rtp-hdrext:sdes:rtp-stream-id"));
        assertTrue(type + " media state mismatch", SdpDirection.sendonly.equals(ard.getSdpState()));
        assertTrue(type + " media type protocol mismatch", "RTP/SAVPF".equals(ard.getTransportProtocol()));
        assertNotEquals(type + " codecs list is empty", 0, ard.getAllCodecs().size());
        // Dynamic codecs are those the offer defines beyond the server's own list, and the WebRTC
        // offer must bring at least one.
        assertNotEquals(type + " outside codecs list is empty", 0, ard.getDynamicCodecs().size());
        assertNotEquals(type + " server codecs list is empty", 0, ard.getCodecs().size());
        // The WebRTC offer is expected to carry port 9 and an RTCP port of 9 too, consistent with
        // rtcp-mux being detected on the next check.
        assertEquals(type + " data port mismatch", 9, ard.getMediaPort());
        assertEquals(type + " data control mismatch", 9, ard.getRtcpPort());
        assertTrue("Wrong rtcp-mux detection", ard.isRtcpMux());
        assertNull(type + " media type doesn't contains crypto, but it has", ard.getSrtpCrypto());
        assertEquals(type + " media type doesn't contains candidates, but it has", 0, ard.getCandidates().size());
        // A nonzero SSRC shows the ssrc attribute was parsed; 0 is what remains when none is
        // present.
        assertNotEquals("Failed to parse SSRC", 0, ard.getSsrcInfo().getSsrc());
        assertFalse(type + " media processor shouldn't be faked", ard.isSkipMedia());
        // Only when the offer lists the mid extension is it registered, after which the extension
        // map must hold at least one entry.
        if (ard.hasExtmap("urn:ietf:params:rtp-hdrext:sdes:mid")) {
            ard.putExtension("urn:ietf:params:rtp-hdrext:sdes:mid", HeaderExtensionType.SDES_MID);
            assertNotEquals("Failed to negotiate audio extensions", 0, ard.getExtensionMap().size());
        }
        // -1 marks a description that carries no unique id.
        assertEquals("Media description contains unique id", -1, ard.getUniqueId());
    }

    @Test
    public void testFlashOffer() throws Exception {
        String sessionName = "FLASH-TEST";
        MockMediaClient mc = new MockMediaClient(sessionName);
        Codecs conf = Codecs.create(null, true, CodecMode.STREAMING);
        // The same WebRTC codec set is used even though the session type is Flash.
        MediaSession ms = SessionFactory.createInitializedSession(sessionName, new StreamingMediaClient(mc, true, true), "Flash", false, false, null, conf, null);
        SessionDescription offer = SdpFixtures.parse(SdpFixtures.FLASH_OFFER);
        @SuppressWarnings("unchecked")
        Map<String, SdpMediaInfo> rmd = new HashMap<>();
        for (Object media : offer.getMediaDescriptions(false)) {
            MediaDescription md = (MediaDescription) media;
            SdpMediaInfo mediaInfo = new SdpProcessor(ms, md, null, null, false, false, conf);
            mediaInfo.process("0.0.0.0", true);
            rmd.put(md.getMedia().getMediaType(), mediaInfo);
        }
        SdpMediaInfo ard = rmd.get("audio");
        assertEquals("Connection address mismatch", offer.getConnection().getAddress(), ard.getRemoteAddress());
        checkFlashMediaDescription(ard, "audio");
        checkFlashAudio(ard, conf);
        SdpMediaInfo vrd = rmd.get("video");
        assertEquals("Connection address mismatch", offer.getConnection().getAddress(), vrd.getRemoteAddress());
        checkFlashMediaDescription(vrd, "video");
        checkFlashVideo(vrd, conf);

    }

    private void checkFlashAudio(SdpMediaInfo ard, Codecs conf) {
        assertEquals("Media type mismatch", "audio", ard.getLegacyField());
        // The Flash offer must add no codecs beyond the server's own list.
        assertEquals("Outside audio codecs list is empty", 0, ard.getDynamicCodecs().size());
        ard.removeCodec(conf.getCodecByPt(8));
        assertNull("Failed to remove PCMA", ard.findCodec(8));
        // After PCMA is removed no remote audio formats may remain, the opposite of the WebRTC
        // case.
        assertEquals("Audio formats size mismatch", 0, ard.getRemoteFormats().size());
    }

    private void checkFlashVideo(SdpMediaInfo vrd, Codecs conf) {
        assertEquals("Media type mismatch", "video", vrd.getLegacyField());
        assertNotEquals("Video codecs list is empty", 0, vrd.getAllCodecs().size());
        assertNotEquals("Video formats size mismatch", 0, vrd.getRemoteFormats().size());
        assertFalse("Video media type doesn't contains rtcp_fb goog-remb", vrd.hasRtcpFeedback("goog-remb"));
        // VP8 and VP9 are expected to be absent, so the later VP8 removal only confirms it stays
        // absent.
        assertNull("Failed to find VP8 codec", vrd.findCodec(VP8_PAYLOAD_TYPE));
        assertNull("Failed to find VP9 codec", vrd.findCodec(VP9_PAYLOAD_TYPE));
        assertNotNull("Failed to find H264 codec", vrd.findCodec(H264_ALT_PAYLOAD_TYPE));
        vrd.removeCodec(conf.getCodecByPt(VP8_PAYLOAD_TYPE));
        assertNull("Failed to remove VP8", vrd.findCodec(VP8_PAYLOAD_TYPE));
    }

    private void checkFlashMediaDescription(SdpMediaInfo ard, String type) {
        assertFalse(type + " media type doesn't contains rtp extension urn:ietf:params:rtp-hdrext:sdes:rtp-stream-id", ard.hasExtmap("urn:ietf:params:rtp-hdrext:sdes:rtp-stream-id"));
        assertTrue(type + " media state mismatch", SdpDirection.sendonly.equals(ard.getSdpState()));
        assertTrue(type + " media type protocol mismatch", "RTP/AVP".equals(ard.getTransportProtocol()));
        assertNotEquals(type + " server codecs list is empty", 0, ard.getCodecs().size());
        // Flash expects media port 0 with RTCP port 1 and no rtcp-mux, unlike the shared port 9
        // for WebRTC.
        assertEquals(type + " data port mismatch", 0, ard.getMediaPort());
        assertEquals(type + " data control mismatch", 1, ard.getRtcpPort());
        assertFalse("Flash doesn't support rtcp mux", ard.isRtcpMux());
        assertNull(type + " media type doesn't contains crypto, but it has", ard.getSrtpCrypto());
        assertEquals(type + " media type doesn't contains candidates, but it has", 0, ard.getCandidates().size());
        // Flash offer carries no SSRC
        assertEquals("Failed to parse SSRC", 0, ard.getSsrcInfo().getSsrc());
        assertFalse(type + " media processor shouldn't be faked", ard.isSkipMedia());
        if (ard.hasExtmap("urn:ietf:params:rtp-hdrext:sdes:mid")) {
            ard.putExtension("urn:ietf:params:rtp-hdrext:sdes:mid", HeaderExtensionType.SDES_MID);
            assertNotEquals("Failed to negotiate audio extensions", 0, ard.getExtensionMap().size());
        }
        assertEquals("Media description contains unique id", -1, ard.getUniqueId());
    }
}
