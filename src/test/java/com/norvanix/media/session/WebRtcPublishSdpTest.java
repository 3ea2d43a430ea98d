package com.norvanix.media.session;

import com.norvanix.media.codec.CodecMode;
import com.norvanix.media.codec.Codecs;
import com.norvanix.media.sdp.SdpDirection;
import com.norvanix.media.session2.AnswerDescriptionConfig;
import com.norvanix.media.session2.MediaDescriptionConfig;
import com.norvanix.media.session2.OfferDescriptionConfig;
import com.norvanix.media.test.mock.MockMediaClient;
import com.norvanix.sdk.client.StreamingMediaClient;

import javax.sdp.SessionDescription;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * WebRTC publish negotiation as MediaHandlerUtils.setRemoteSDP drives it: a browser offer goes into
 * MediaSession2.setRemoteSDP, the answer comes from createLocalSdp with the mirrored directions.
 */
public class WebRtcPublishSdpTest {

    private static final String FP = "50:62:2B:CA:B0:3E:B2:07:98:C6:5C:A4:BB:DB:22:1C:C8:D9:2F:D4:23:06:3C:FE:BA:B3:64:E3:6F:00:D0:E5";

    private static String media(String m, String mid, String... lines) {
        StringBuilder b = new StringBuilder(m + "\r\nc=IN IP4 127.0.0.1\r\na=rtcp:9 IN IP4 0.0.0.0\r\n"
                + "a=ice-ufrag:brws\r\na=ice-pwd:0123456789abcdefghijklmn\r\n"
                + "a=fingerprint:sha-256 " + FP + "\r\na=setup:actpass\r\na=mid:" + mid + "\r\n"
                + "a=sendonly\r\na=rtcp-mux\r\n");
        for (String l : lines) {
            b.append(l).append("\r\n");
        }
        return b.toString();
    }

    private static final String OFFER = "v=0\r\no=- 4611731400430051336 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
            + "a=group:BUNDLE 0 1\r\na=msid-semantic: WMS stream\r\n"
            + media("m=audio 9 UDP/TLS/RTP/SAVPF 111", "0", "a=rtpmap:111 opus/48000/2",
                    "a=fmtp:111 minptime=10;useinbandfec=1", "a=ssrc:3735928559 cname:pub")
            + media("m=video 9 UDP/TLS/RTP/SAVPF 102 96", "1", "a=rtpmap:102 H264/90000",
                    "a=rtcp-fb:102 nack pli", "a=fmtp:102 level-asymmetry-allowed=1;packetization-mode=1;profile-level-id=42e01f",
                    "a=rtpmap:96 VP8/90000", "a=rtcp-fb:96 nack pli", "a=ssrc:3405691582 cname:pub");

    /**
     * Without conf/norvanix.license the licence gate in MediaSession2.preInitialize refuses the
     * publish before the offer is read: no session, no answer. With a licence the answer checks
     * below apply (codecs, ICE credentials, fingerprint, direction).
     */
    @Test(timeout = 60000)
    public void answerCarriesCodecsIceFingerprintAndDirection() throws Exception {
        MockMediaClient mc = new MockMediaClient("publish-sdp");
        StreamingMediaClient client = new StreamingMediaClient(mc, true, true);
        MediaSession ms;
        try {
            ms = SessionFactory.createInitializedSession("publish-sdp", client, "WebRTC", false, false, null,
                    Codecs.create(null, true, CodecMode.STREAMING), null);
        } catch (Throwable refused) {
            assertFalse("refused with a licence present", new java.io.File(System.getProperty("com.norvanix.fms.AppHome", "."), "conf/norvanix.license").exists());
            boolean atGate = false;
            for (StackTraceElement e : refused.getStackTrace()) {
                atGate |= e.getClassName().endsWith("LicenseManager") && e.getMethodName().equals("check");
            }
            assertTrue("refused elsewhere than the licence gate: " + refused, atGate
                    || refused instanceof com.norvanix.server.commons.api.license.exception.LicenseCheckException);
            return;
        }
        client.setMediaSession(ms);
        try {
            assertFalse("no codecs negotiated", ms.setRemoteSDP(OFFER, false, false).isEmpty());
            assertEquals(SdpDirection.sendonly, ms.getAudioSession().getRemoteSdpState());
            assertEquals(SdpDirection.sendonly, ms.getVideoSession().getRemoteSdpState());
            SessionDescription answer = ms.createLocalSdp(new AnswerDescriptionConfig(false, SdpDirection.recvonly),
                    new MediaDescriptionConfig(false, SdpDirection.recvonly), new OfferDescriptionConfig(false, null));
            String sdp = answer.toString();
            String[] sections = sdp.split("\r\nm=");
            assertEquals(sdp, 3, sections.length);
            String audio = sections[1];
            String video = sections[2];
            assertTrue(sdp, audio.startsWith("audio ") && audio.contains("a=rtpmap:111 opus/48000/2"));
            assertTrue(sdp, video.startsWith("video ") && video.contains("a=rtpmap:102 H264/90000"));
            for (String section : new String[]{audio, video}) {
                assertTrue(sdp, section.contains("a=recvonly"));
                assertTrue(sdp, section.matches("(?s).*a=ice-ufrag:\\S+.*") && section.matches("(?s).*a=ice-pwd:\\S+.*"));
                assertTrue(sdp, section.matches("(?s).*a=fingerprint:(?i:sha-256) ([0-9A-Fa-f]{2}:){31}[0-9A-Fa-f]{2}.*"));
                assertFalse("answer echoes the browser's fingerprint", section.contains(FP));
                assertFalse("answer echoes the browser's ufrag", section.contains("a=ice-ufrag:brws"));
            }
            // BaseSdpBuilder writes the setup line on the first stream only
            assertTrue(sdp, audio.contains("a=setup:"));
        } finally {
            ms.stop();
        }
    }
}
