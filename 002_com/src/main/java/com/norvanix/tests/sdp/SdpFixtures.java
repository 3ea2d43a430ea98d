/*
 * Holds remote SDP texts as constants for the negotiation tests, plus two helpers: publishSdp
 * picks the publish offer for a publisher type, and parse turns any of the strings into a JAIN SDP
 * SessionDescription. The WebRTC offers are built from one shared session block and separate audio
 * and video media blocks, so variants such as the offer without audio reuse the same lines. Every
 * line ends in CRLF as SDP requires, which also lets the blocks be joined directly without extra
 * separators.
 */
package com.norvanix.tests.sdp;

import java.text.ParseException;

import javax.sdp.SessionDescription;

import gov.nist.javax.sdp.parser.SDPAnnounceParser;

/**
 * Remote SDPs for LocalSdpTest and SdpNegotiationTest: WebRTC offers (RTP/SAVPF on port 9 with
 * rtcp-mux, opus 111, VP8 96, VP9 98, H264 127), a Flash offer (RTP/AVP on port 0, PCMA and H264 119)
 * and two RTSP publisher announcements.
 */
final class SdpFixtures {

    /**
     * Session-level lines shared by the WebRTC variants; BUNDLE names mids 0 and 1, the values of
     * the a=mid lines in the audio and video blocks.
     */
    private static final String WEBRTC_SESSION =
            "v=0\r\n" +
            "o=- 4611731400430051336 2 IN IP4 127.0.0.1\r\n" +
            "s=-\r\n" +
            "t=0 0\r\n" +
            "c=IN IP4 127.0.0.1\r\n" +
            "a=group:BUNDLE 0 1\r\n" +
            "a=msid-semantic: WMS stream\r\n";

    /**
     * Opus 111 comes first in the m= line, so it is the preferred format, with PCMU 0 and PCMA 8
     * as alternatives; sendonly marks the remote side as the sender of media.
     */
    private static final String WEBRTC_AUDIO =
            "m=audio 9 RTP/SAVPF 111 0 8\r\n" +
            "a=rtcp:9 IN IP4 0.0.0.0\r\n" +
            "a=ice-ufrag:a1b2\r\n" +
            "a=ice-pwd:c3d4e5f6a1b2c3d4e5f6a1b2\r\n" +
            "a=fingerprint:sha-256 50:62:2B:CA:B0:3E:B2:07:98:C6:5C:A4:BB:DB:22:1C:C8:D9:2F:D4:23:06:3C:FE:BA:B3:64:E3:6F:00:D0:E5\r\n" +
            "a=setup:actpass\r\n" +
            "a=mid:0\r\n" +
            "a=extmap:1 urn:ietf:params:rtp-hdrext:sdes:mid\r\n" +
            "a=extmap:2 urn:ietf:params:rtp-hdrext:sdes:rtp-stream-id\r\n" +
            "a=sendonly\r\n" +
            "a=rtcp-mux\r\n" +
            "a=rtpmap:111 opus/48000/2\r\n" +
            "a=rtcp-fb:111 transport-cc\r\n" +
            "a=fmtp:111 minptime=10;useinbandfec=1\r\n" +
            "a=rtpmap:0 PCMU/8000\r\n" +
            "a=rtpmap:8 PCMA/8000\r\n" +
            "a=ssrc:3735928559 cname:publisher\r\n";

    /**
     * Video block with mid 1, offering VP8, VP9 and H264 in that order of preference, each with
     * its own rtcp-fb and fmtp lines; its ICE and fingerprint lines are the same as those of the
     * audio block.
     */
    private static final String WEBRTC_VIDEO =
            "m=video 9 RTP/SAVPF 96 98 127\r\n" +
            "a=rtcp:9 IN IP4 0.0.0.0\r\n" +
            "a=ice-ufrag:a1b2\r\n" +
            "a=ice-pwd:c3d4e5f6a1b2c3d4e5f6a1b2\r\n" +
            "a=fingerprint:sha-256 50:62:2B:CA:B0:3E:B2:07:98:C6:5C:A4:BB:DB:22:1C:C8:D9:2F:D4:23:06:3C:FE:BA:B3:64:E3:6F:00:D0:E5\r\n" +
            "a=setup:actpass\r\n" +
            "a=mid:1\r\n" +
            "a=extmap:1 urn:ietf:params:rtp-hdrext:sdes:mid\r\n" +
            "a=extmap:2 urn:ietf:params:rtp-hdrext:sdes:rtp-stream-id\r\n" +
            "a=sendonly\r\n" +
            "a=rtcp-mux\r\n" +
            "a=rtpmap:96 VP8/90000\r\n" +
            "a=rtcp-fb:96 goog-remb\r\n" +
            "a=rtcp-fb:96 nack pli\r\n" +
            "a=fmtp:96 max-fs=12288;max-fr=60\r\n" +
            "a=rtpmap:98 VP9/90000\r\n" +
            "a=rtcp-fb:98 goog-remb\r\n" +
            "a=fmtp:98 profile-id=0\r\n" +
            "a=rtpmap:127 H264/90000\r\n" +
            "a=rtcp-fb:127 goog-remb\r\n" +
            "a=fmtp:127 level-asymmetry-allowed=1;packetization-mode=1;profile-level-id=42e01f\r\n" +
            "a=ssrc:3405691582 cname:publisher\r\n";

    /**
     * Session block, then audio, then video, so the media order matches the BUNDLE order.
     */
    static final String WEBRTC_OFFER = WEBRTC_SESSION + WEBRTC_AUDIO + WEBRTC_VIDEO;

    /**
     * Same string as WEBRTC_OFFER, under the name publishSdp returns for the WebRTC type.
     */
    static final String WEBRTC_PUBLISH = WEBRTC_OFFER;

    /**
     * The session block is kept unchanged, so it still lists BUNDLE 0 1 while only the video
     * section with mid 1 follows.
     */
    static final String WEBRTC_NO_AUDIO = WEBRTC_SESSION + WEBRTC_VIDEO;

    /**
     * Plain RTP/AVP without ICE, fingerprint or crypto lines; both media use port 0, and the c=
     * line comes before t=.
     */
    static final String FLASH_OFFER =
            "v=0\r\n" +
            "o=- 1988962254 1988962254 IN IP4 127.0.0.1\r\n" +
            "s=Flash\r\n" +
            "c=IN IP4 127.0.0.1\r\n" +
            "t=0 0\r\n" +
            "m=audio 0 RTP/AVP 8\r\n" +
            "a=rtpmap:8 PCMA/8000\r\n" +
            "a=sendonly\r\n" +
            "m=video 0 RTP/AVP 119\r\n" +
            "a=rtpmap:119 H264/90000\r\n" +
            "a=fmtp:119 profile-level-id=42e01f;packetization-mode=1\r\n" +
            "a=sendonly\r\n";

    /**
     * Announcement with an aggregate control URL and per-track controls, H.264 and AAC.
     */
    static final String RTSP_VARIANT_A =
            "v=0\r\n" +
            "o=- 0 0 IN IP4 127.0.0.1\r\n" +
            "s=No Name\r\n" +
            "c=IN IP4 127.0.0.1\r\n" +
            "t=0 0\r\n" +
            "a=control:*\r\n" +
            "m=video 0 RTP/AVP 96\r\n" +
            "a=rtpmap:96 H264/90000\r\n" +
            "a=fmtp:96 packetization-mode=1\r\n" +
            "a=control:streamid=0\r\n" +
            "m=audio 0 RTP/AVP 97\r\n" +
            "a=rtpmap:97 MPEG4-GENERIC/44100/2\r\n" +
            "a=fmtp:97 profile-level-id=1;mode=AAC-hbr;sizelength=13;indexlength=3;indexdeltalength=3;config=1210\r\n" +
            "a=control:streamid=1\r\n";

    /**
     * Announcement without session control, audio first, PCMA and H.264 with a session range.
     */
    static final String RTSP_VARIANT_B =
            "v=0\r\n" +
            "o=- 1 1 IN IP4 127.0.0.1\r\n" +
            "s=Session streamed by encoder\r\n" +
            "c=IN IP4 0.0.0.0\r\n" +
            "t=0 0\r\n" +
            "a=range:npt=0-\r\n" +
            "m=audio 0 RTP/AVP 8\r\n" +
            "a=rtpmap:8 PCMA/8000\r\n" +
            "a=control:trackID=1\r\n" +
            "m=video 0 RTP/AVP 96\r\n" +
            "a=rtpmap:96 H264/90000\r\n" +
            "a=fmtp:96 profile-level-id=42e01f;packetization-mode=1\r\n" +
            "a=control:trackID=2\r\n";

    /**
     * No instances; only the static members are used.
     */
    private SdpFixtures() {
    }

    /**
     * @param type publish type, WebRTC or Flash
     */
    static String publishSdp(String type) {
        // Type names match case-sensitively, so "flash" or "webrtc" fall through to the exception.
        if ("Flash".equals(type)) {
            return FLASH_OFFER;
        }
        if ("WebRTC".equals(type)) {
            return WEBRTC_PUBLISH;
        }
        // Any other type, null included, is an error rather than an empty SDP.
        throw new IllegalArgumentException("No publish SDP for " + type);
    }

    static SessionDescription parse(String sdp) throws ParseException {
        // The NIST parser reads the whole text at once and throws ParseException on a malformed
        // line.
        return new SDPAnnounceParser(sdp).parse();
    }
}
