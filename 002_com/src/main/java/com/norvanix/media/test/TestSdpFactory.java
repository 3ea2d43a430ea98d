/*
 * Holds SDP descriptions as string constants, each line ended by CRLF as SDP requires. The
 * WebRTC-style descriptions bundle an audio section (mid 0) and a video section (mid 1), use
 * UDP/TLS/RTP/SAVPF with port 9, rtcp-mux, a DTLS fingerprint and ICE credentials in every
 * section. They differ in the details a negotiation must handle. In some, the two sections have
 * different ice-ufrag values with one shared ice-pwd, while in others both sections use one ufrag.
 * Some offer rtx payloads tied to VP8 and H264 by apt, while one answer has none. One uses setup
 * active instead of actpass. The simulcast variant lists rid layers h, m and l in place of ssrc
 * lines. The plain RTP descriptions use RTP/AVP with a session-level connection line and fixed
 * ports 40000 and 40002. They vary the H264 profile-level-id and packetization-mode (absent, 0 or
 * 1), and the audio codecs G729, opus, speex and G.711.
 */
package com.norvanix.media.test;

/**
 * SDP descriptions of typical remote endpoints for the negotiation tests.
 */
public final class TestSdpFactory {

    /** WebRTC offer: bundled audio (opus, PCMU, PCMA, telephone-event) and video (VP8, H264, each with RTX); the sections share ice-pwd but not ice-ufrag. */
    public static final String CHROMIUM_LATEST =
            "v=0\r\n" +
            "o=- 4611731400430051336 2 IN IP4 127.0.0.1\r\n" +
            "s=-\r\n" +
            "t=0 0\r\n" +
            "a=group:BUNDLE 0 1\r\n" +
            "a=msid-semantic: WMS stream0\r\n" +
            "m=audio 9 UDP/TLS/RTP/SAVPF 111 0 8 101\r\n" +
            "c=IN IP4 0.0.0.0\r\n" +
            "a=rtcp:9 IN IP4 0.0.0.0\r\n" +
            "a=ice-ufrag:aU1f\r\n" +
            "a=ice-pwd:icePasswordShared0123456\r\n" +
            "a=ice-options:trickle\r\n" +
            "a=fingerprint:sha-256 3A:1F:6C:0B:9E:42:D7:88:15:A0:C4:5E:77:21:B3:9D:60:8F:2C:E4:13:57:AB:CD:09:F1:6E:38:92:5D:C7:04\r\n" +
            "a=setup:actpass\r\n" +
            "a=mid:0\r\n" +
            "a=extmap:1 urn:ietf:params:rtp-hdrext:ssrc-audio-level\r\n" +
            "a=sendrecv\r\n" +
            "a=msid:stream0 audio0\r\n" +
            "a=rtcp-mux\r\n" +
            "a=rtpmap:111 opus/48000/2\r\n" +
            "a=rtcp-fb:111 transport-cc\r\n" +
            "a=fmtp:111 minptime=10;useinbandfec=1\r\n" +
            "a=rtpmap:0 PCMU/8000\r\n" +
            "a=rtpmap:8 PCMA/8000\r\n" +
            "a=rtpmap:101 telephone-event/8000\r\n" +
            "a=ssrc:1001 cname:test-cname\r\n" +
            "a=ssrc:1001 msid:stream0 audio0\r\n" +
            "m=video 9 UDP/TLS/RTP/SAVPF 96 97 102 103\r\n" +
            "c=IN IP4 0.0.0.0\r\n" +
            "a=rtcp:9 IN IP4 0.0.0.0\r\n" +
            "a=ice-ufrag:vU2g\r\n" +
            "a=ice-pwd:icePasswordShared0123456\r\n" +
            "a=ice-options:trickle\r\n" +
            "a=fingerprint:sha-256 3A:1F:6C:0B:9E:42:D7:88:15:A0:C4:5E:77:21:B3:9D:60:8F:2C:E4:13:57:AB:CD:09:F1:6E:38:92:5D:C7:04\r\n" +
            "a=setup:actpass\r\n" +
            "a=mid:1\r\n" +
            "a=extmap:2 urn:ietf:params:rtp-hdrext:toffset\r\n" +
            "a=extmap:3 http://www.webrtc.org/experiments/rtp-hdrext/abs-send-time\r\n" +
            "a=extmap:4 urn:3gpp:video-orientation\r\n" +
            "a=extmap:5 urn:ietf:params:rtp-hdrext:sdes:mid\r\n" +
            "a=sendrecv\r\n" +
            "a=msid:stream0 video0\r\n" +
            "a=rtcp-mux\r\n" +
            "a=rtcp-rsize\r\n" +
            "a=rtpmap:96 VP8/90000\r\n" +
            "a=rtcp-fb:96 goog-remb\r\n" +
            "a=rtcp-fb:96 transport-cc\r\n" +
            "a=rtcp-fb:96 ccm fir\r\n" +
            "a=rtcp-fb:96 nack\r\n" +
            "a=rtcp-fb:96 nack pli\r\n" +
            "a=rtpmap:97 rtx/90000\r\n" +
            "a=fmtp:97 apt=96\r\n" +
            "a=rtpmap:102 H264/90000\r\n" +
            "a=rtcp-fb:102 goog-remb\r\n" +
            "a=rtcp-fb:102 transport-cc\r\n" +
            "a=rtcp-fb:102 ccm fir\r\n" +
            "a=rtcp-fb:102 nack\r\n" +
            "a=rtcp-fb:102 nack pli\r\n" +
            "a=fmtp:102 level-asymmetry-allowed=1;packetization-mode=1;profile-level-id=42e01f\r\n" +
            "a=rtpmap:103 rtx/90000\r\n" +
            "a=fmtp:103 apt=102\r\n" +
            "a=ssrc-group:FID 2001 2002\r\n" +
            "a=ssrc:2001 cname:test-cname\r\n" +
            "a=ssrc:2001 msid:stream0 video0\r\n" +
            "a=ssrc:2002 cname:test-cname\r\n" +
            "a=ssrc:2002 msid:stream0 video0\r\n";

    /** WebRTC offer as CHROMIUM_LATEST with three send simulcast layers (rid h, m, l) on the video section. */
    public static final String CHROMIUM_LATEST_SIMULCAST =
            "v=0\r\n" +
            "o=- 5711839311547731023 2 IN IP4 127.0.0.1\r\n" +
            "s=-\r\n" +
            "t=0 0\r\n" +
            "a=group:BUNDLE 0 1\r\n" +
            "a=msid-semantic: WMS stream0\r\n" +
            "m=audio 9 UDP/TLS/RTP/SAVPF 111 0 8 101\r\n" +
            "c=IN IP4 0.0.0.0\r\n" +
            "a=rtcp:9 IN IP4 0.0.0.0\r\n" +
            "a=ice-ufrag:sA1f\r\n" +
            "a=ice-pwd:icePasswordShared6543210\r\n" +
            "a=ice-options:trickle\r\n" +
            "a=fingerprint:sha-256 3A:1F:6C:0B:9E:42:D7:88:15:A0:C4:5E:77:21:B3:9D:60:8F:2C:E4:13:57:AB:CD:09:F1:6E:38:92:5D:C7:04\r\n" +
            "a=setup:actpass\r\n" +
            "a=mid:0\r\n" +
            "a=extmap:1 urn:ietf:params:rtp-hdrext:ssrc-audio-level\r\n" +
            "a=sendrecv\r\n" +
            "a=msid:stream0 audio0\r\n" +
            "a=rtcp-mux\r\n" +
            "a=rtpmap:111 opus/48000/2\r\n" +
            "a=rtcp-fb:111 transport-cc\r\n" +
            "a=fmtp:111 minptime=10;useinbandfec=1\r\n" +
            "a=rtpmap:0 PCMU/8000\r\n" +
            "a=rtpmap:8 PCMA/8000\r\n" +
            "a=rtpmap:101 telephone-event/8000\r\n" +
            "a=ssrc:1001 cname:test-cname\r\n" +
            "a=ssrc:1001 msid:stream0 audio0\r\n" +
            "m=video 9 UDP/TLS/RTP/SAVPF 96 97 102 103\r\n" +
            "c=IN IP4 0.0.0.0\r\n" +
            "a=rtcp:9 IN IP4 0.0.0.0\r\n" +
            "a=ice-ufrag:sV2g\r\n" +
            "a=ice-pwd:icePasswordShared6543210\r\n" +
            "a=ice-options:trickle\r\n" +
            "a=fingerprint:sha-256 3A:1F:6C:0B:9E:42:D7:88:15:A0:C4:5E:77:21:B3:9D:60:8F:2C:E4:13:57:AB:CD:09:F1:6E:38:92:5D:C7:04\r\n" +
            "a=setup:actpass\r\n" +
            "a=mid:1\r\n" +
            "a=extmap:2 urn:ietf:params:rtp-hdrext:toffset\r\n" +
            "a=extmap:3 http://www.webrtc.org/experiments/rtp-hdrext/abs-send-time\r\n" +
            "a=extmap:4 urn:3gpp:video-orientation\r\n" +
            "a=extmap:5 urn:ietf:params:rtp-hdrext:sdes:mid\r\n" +
            "a=extmap:6 urn:ietf:params:rtp-hdrext:sdes:rtp-stream-id\r\n" +
            "a=extmap:7 urn:ietf:params:rtp-hdrext:sdes:repaired-rtp-stream-id\r\n" +
            "a=sendrecv\r\n" +
            "a=msid:stream0 video0\r\n" +
            "a=rtcp-mux\r\n" +
            "a=rtcp-rsize\r\n" +
            "a=rtpmap:96 VP8/90000\r\n" +
            "a=rtcp-fb:96 goog-remb\r\n" +
            "a=rtcp-fb:96 transport-cc\r\n" +
            "a=rtcp-fb:96 ccm fir\r\n" +
            "a=rtcp-fb:96 nack\r\n" +
            "a=rtcp-fb:96 nack pli\r\n" +
            "a=rtpmap:97 rtx/90000\r\n" +
            "a=fmtp:97 apt=96\r\n" +
            "a=rtpmap:102 H264/90000\r\n" +
            "a=rtcp-fb:102 goog-remb\r\n" +
            "a=rtcp-fb:102 transport-cc\r\n" +
            "a=rtcp-fb:102 ccm fir\r\n" +
            "a=rtcp-fb:102 nack\r\n" +
            "a=rtcp-fb:102 nack pli\r\n" +
            "a=fmtp:102 level-asymmetry-allowed=1;packetization-mode=1;profile-level-id=42e01f\r\n" +
            "a=rtpmap:103 rtx/90000\r\n" +
            "a=fmtp:103 apt=102\r\n" +
            "a=rid:h send\r\n" +
            "a=rid:m send\r\n" +
            "a=rid:l send\r\n" +
            "a=simulcast:send h;m;l\r\n";

    /** WebRTC offer with one ICE ufrag for both sections. */
    public static final String CHROME_61_0_3163_79 =
            "v=0\r\n" +
            "o=- 1908233710982113002 2 IN IP4 127.0.0.1\r\n" +
            "s=-\r\n" +
            "t=0 0\r\n" +
            "a=group:BUNDLE 0 1\r\n" +
            "a=msid-semantic: WMS stream0\r\n" +
            "m=audio 9 UDP/TLS/RTP/SAVPF 111 0 8 101\r\n" +
            "c=IN IP4 0.0.0.0\r\n" +
            "a=rtcp:9 IN IP4 0.0.0.0\r\n" +
            "a=ice-ufrag:c61a\r\n" +
            "a=ice-pwd:chrome61IcePassword0123\r\n" +
            "a=ice-options:trickle\r\n" +
            "a=fingerprint:sha-256 3A:1F:6C:0B:9E:42:D7:88:15:A0:C4:5E:77:21:B3:9D:60:8F:2C:E4:13:57:AB:CD:09:F1:6E:38:92:5D:C7:04\r\n" +
            "a=setup:actpass\r\n" +
            "a=mid:0\r\n" +
            "a=extmap:1 urn:ietf:params:rtp-hdrext:ssrc-audio-level\r\n" +
            "a=sendrecv\r\n" +
            "a=msid:stream0 audio0\r\n" +
            "a=rtcp-mux\r\n" +
            "a=rtpmap:111 opus/48000/2\r\n" +
            "a=rtcp-fb:111 transport-cc\r\n" +
            "a=fmtp:111 minptime=10;useinbandfec=1\r\n" +
            "a=rtpmap:0 PCMU/8000\r\n" +
            "a=rtpmap:8 PCMA/8000\r\n" +
            "a=rtpmap:101 telephone-event/8000\r\n" +
            "a=ssrc:1001 cname:test-cname\r\n" +
            "a=ssrc:1001 msid:stream0 audio0\r\n" +
            "m=video 9 UDP/TLS/RTP/SAVPF 96 97 102 103\r\n" +
            "c=IN IP4 0.0.0.0\r\n" +
            "a=rtcp:9 IN IP4 0.0.0.0\r\n" +
            "a=ice-ufrag:c61a\r\n" +
            "a=ice-pwd:chrome61IcePassword0123\r\n" +
            "a=ice-options:trickle\r\n" +
            "a=fingerprint:sha-256 3A:1F:6C:0B:9E:42:D7:88:15:A0:C4:5E:77:21:B3:9D:60:8F:2C:E4:13:57:AB:CD:09:F1:6E:38:92:5D:C7:04\r\n" +
            "a=setup:actpass\r\n" +
            "a=mid:1\r\n" +
            "a=extmap:2 urn:ietf:params:rtp-hdrext:toffset\r\n" +
            "a=extmap:3 http://www.webrtc.org/experiments/rtp-hdrext/abs-send-time\r\n" +
            "a=extmap:4 urn:3gpp:video-orientation\r\n" +
            "a=extmap:5 urn:ietf:params:rtp-hdrext:sdes:mid\r\n" +
            "a=sendrecv\r\n" +
            "a=msid:stream0 video0\r\n" +
            "a=rtcp-mux\r\n" +
            "a=rtcp-rsize\r\n" +
            "a=rtpmap:96 VP8/90000\r\n" +
            "a=rtcp-fb:96 goog-remb\r\n" +
            "a=rtcp-fb:96 transport-cc\r\n" +
            "a=rtcp-fb:96 ccm fir\r\n" +
            "a=rtcp-fb:96 nack\r\n" +
            "a=rtcp-fb:96 nack pli\r\n" +
            "a=rtpmap:97 rtx/90000\r\n" +
            "a=fmtp:97 apt=96\r\n" +
            "a=rtpmap:102 H264/90000\r\n" +
            "a=rtcp-fb:102 goog-remb\r\n" +
            "a=rtcp-fb:102 transport-cc\r\n" +
            "a=rtcp-fb:102 ccm fir\r\n" +
            "a=rtcp-fb:102 nack\r\n" +
            "a=rtcp-fb:102 nack pli\r\n" +
            "a=fmtp:102 level-asymmetry-allowed=1;packetization-mode=1;profile-level-id=42e01f\r\n" +
            "a=rtpmap:103 rtx/90000\r\n" +
            "a=fmtp:103 apt=102\r\n" +
            "a=ssrc-group:FID 2001 2002\r\n" +
            "a=ssrc:2001 cname:test-cname\r\n" +
            "a=ssrc:2001 msid:stream0 video0\r\n" +
            "a=ssrc:2002 cname:test-cname\r\n" +
            "a=ssrc:2002 msid:stream0 video0\r\n";

    /** WebRTC offer of an embedded browser client; the video codecs carry RTX. */
    public static final String ELECTRON_ZCLIENT =
            "v=0\r\n" +
            "o=- 2841093328830910211 2 IN IP4 127.0.0.1\r\n" +
            "s=-\r\n" +
            "t=0 0\r\n" +
            "a=group:BUNDLE 0 1\r\n" +
            "a=msid-semantic: WMS stream0\r\n" +
            "m=audio 9 UDP/TLS/RTP/SAVPF 111 0 8 101\r\n" +
            "c=IN IP4 0.0.0.0\r\n" +
            "a=rtcp:9 IN IP4 0.0.0.0\r\n" +
            "a=ice-ufrag:eZ1a\r\n" +
            "a=ice-pwd:electronIcePassword0123\r\n" +
            "a=ice-options:trickle\r\n" +
            "a=fingerprint:sha-256 3A:1F:6C:0B:9E:42:D7:88:15:A0:C4:5E:77:21:B3:9D:60:8F:2C:E4:13:57:AB:CD:09:F1:6E:38:92:5D:C7:04\r\n" +
            "a=setup:actpass\r\n" +
            "a=mid:0\r\n" +
            "a=extmap:1 urn:ietf:params:rtp-hdrext:ssrc-audio-level\r\n" +
            "a=sendrecv\r\n" +
            "a=msid:stream0 audio0\r\n" +
            "a=rtcp-mux\r\n" +
            "a=rtpmap:111 opus/48000/2\r\n" +
            "a=rtcp-fb:111 transport-cc\r\n" +
            "a=fmtp:111 minptime=10;useinbandfec=1\r\n" +
            "a=rtpmap:0 PCMU/8000\r\n" +
            "a=rtpmap:8 PCMA/8000\r\n" +
            "a=rtpmap:101 telephone-event/8000\r\n" +
            "a=ssrc:1001 cname:test-cname\r\n" +
            "a=ssrc:1001 msid:stream0 audio0\r\n" +
            "m=video 9 UDP/TLS/RTP/SAVPF 96 97 102 103\r\n" +
            "c=IN IP4 0.0.0.0\r\n" +
            "a=rtcp:9 IN IP4 0.0.0.0\r\n" +
            "a=ice-ufrag:eZ1a\r\n" +
            "a=ice-pwd:electronIcePassword0123\r\n" +
            "a=ice-options:trickle\r\n" +
            "a=fingerprint:sha-256 3A:1F:6C:0B:9E:42:D7:88:15:A0:C4:5E:77:21:B3:9D:60:8F:2C:E4:13:57:AB:CD:09:F1:6E:38:92:5D:C7:04\r\n" +
            "a=setup:actpass\r\n" +
            "a=mid:1\r\n" +
            "a=extmap:2 urn:ietf:params:rtp-hdrext:toffset\r\n" +
            "a=extmap:3 http://www.webrtc.org/experiments/rtp-hdrext/abs-send-time\r\n" +
            "a=extmap:4 urn:3gpp:video-orientation\r\n" +
            "a=extmap:5 urn:ietf:params:rtp-hdrext:sdes:mid\r\n" +
            "a=sendrecv\r\n" +
            "a=msid:stream0 video0\r\n" +
            "a=rtcp-mux\r\n" +
            "a=rtcp-rsize\r\n" +
            "a=rtpmap:96 VP8/90000\r\n" +
            "a=rtcp-fb:96 goog-remb\r\n" +
            "a=rtcp-fb:96 transport-cc\r\n" +
            "a=rtcp-fb:96 ccm fir\r\n" +
            "a=rtcp-fb:96 nack\r\n" +
            "a=rtcp-fb:96 nack pli\r\n" +
            "a=rtpmap:97 rtx/90000\r\n" +
            "a=fmtp:97 apt=96\r\n" +
            "a=rtpmap:102 H264/90000\r\n" +
            "a=rtcp-fb:102 goog-remb\r\n" +
            "a=rtcp-fb:102 transport-cc\r\n" +
            "a=rtcp-fb:102 ccm fir\r\n" +
            "a=rtcp-fb:102 nack\r\n" +
            "a=rtcp-fb:102 nack pli\r\n" +
            "a=fmtp:102 level-asymmetry-allowed=1;packetization-mode=1;profile-level-id=42e01f\r\n" +
            "a=rtpmap:103 rtx/90000\r\n" +
            "a=fmtp:103 apt=102\r\n" +
            "a=ssrc-group:FID 2001 2002\r\n" +
            "a=ssrc:2001 cname:test-cname\r\n" +
            "a=ssrc:2001 msid:stream0 video0\r\n" +
            "a=ssrc:2002 cname:test-cname\r\n" +
            "a=ssrc:2002 msid:stream0 video0\r\n";

    /** WebRTC answer (DTLS setup active) without RTX. */
    public static final String FF_55_0_3_ANSWER =
            "v=0\r\n" +
            "o=- 3339876212453220987 2 IN IP4 127.0.0.1\r\n" +
            "s=-\r\n" +
            "t=0 0\r\n" +
            "a=group:BUNDLE 0 1\r\n" +
            "a=msid-semantic: WMS stream0\r\n" +
            "m=audio 9 UDP/TLS/RTP/SAVPF 111 0 8 101\r\n" +
            "c=IN IP4 0.0.0.0\r\n" +
            "a=rtcp:9 IN IP4 0.0.0.0\r\n" +
            "a=ice-ufrag:ff55\r\n" +
            "a=ice-pwd:firefox55IcePassword012\r\n" +
            "a=ice-options:trickle\r\n" +
            "a=fingerprint:sha-256 3A:1F:6C:0B:9E:42:D7:88:15:A0:C4:5E:77:21:B3:9D:60:8F:2C:E4:13:57:AB:CD:09:F1:6E:38:92:5D:C7:04\r\n" +
            "a=setup:active\r\n" +
            "a=mid:0\r\n" +
            "a=extmap:1 urn:ietf:params:rtp-hdrext:ssrc-audio-level\r\n" +
            "a=sendrecv\r\n" +
            "a=msid:stream0 audio0\r\n" +
            "a=rtcp-mux\r\n" +
            "a=rtpmap:111 opus/48000/2\r\n" +
            "a=rtcp-fb:111 transport-cc\r\n" +
            "a=fmtp:111 minptime=10;useinbandfec=1\r\n" +
            "a=rtpmap:0 PCMU/8000\r\n" +
            "a=rtpmap:8 PCMA/8000\r\n" +
            "a=rtpmap:101 telephone-event/8000\r\n" +
            "a=ssrc:1001 cname:test-cname\r\n" +
            "a=ssrc:1001 msid:stream0 audio0\r\n" +
            "m=video 9 UDP/TLS/RTP/SAVPF 96 102\r\n" +
            "c=IN IP4 0.0.0.0\r\n" +
            "a=rtcp:9 IN IP4 0.0.0.0\r\n" +
            "a=ice-ufrag:ff55\r\n" +
            "a=ice-pwd:firefox55IcePassword012\r\n" +
            "a=ice-options:trickle\r\n" +
            "a=fingerprint:sha-256 3A:1F:6C:0B:9E:42:D7:88:15:A0:C4:5E:77:21:B3:9D:60:8F:2C:E4:13:57:AB:CD:09:F1:6E:38:92:5D:C7:04\r\n" +
            "a=setup:active\r\n" +
            "a=mid:1\r\n" +
            "a=extmap:2 urn:ietf:params:rtp-hdrext:toffset\r\n" +
            "a=extmap:3 http://www.webrtc.org/experiments/rtp-hdrext/abs-send-time\r\n" +
            "a=extmap:4 urn:3gpp:video-orientation\r\n" +
            "a=extmap:5 urn:ietf:params:rtp-hdrext:sdes:mid\r\n" +
            "a=sendrecv\r\n" +
            "a=msid:stream0 video0\r\n" +
            "a=rtcp-mux\r\n" +
            "a=rtcp-rsize\r\n" +
            "a=rtpmap:96 VP8/90000\r\n" +
            "a=rtcp-fb:96 goog-remb\r\n" +
            "a=rtcp-fb:96 transport-cc\r\n" +
            "a=rtcp-fb:96 ccm fir\r\n" +
            "a=rtcp-fb:96 nack\r\n" +
            "a=rtcp-fb:96 nack pli\r\n" +
            "a=rtpmap:102 H264/90000\r\n" +
            "a=rtcp-fb:102 goog-remb\r\n" +
            "a=rtcp-fb:102 transport-cc\r\n" +
            "a=rtcp-fb:102 ccm fir\r\n" +
            "a=rtcp-fb:102 nack\r\n" +
            "a=rtcp-fb:102 nack pli\r\n" +
            "a=fmtp:102 level-asymmetry-allowed=1;packetization-mode=1;profile-level-id=42e01f\r\n" +
            "a=ssrc-group:FID 2001 2002\r\n" +
            "a=ssrc:2001 cname:test-cname\r\n" +
            "a=ssrc:2001 msid:stream0 video0\r\n" +
            "a=ssrc:2002 cname:test-cname\r\n" +
            "a=ssrc:2002 msid:stream0 video0\r\n";

    /** Plain RTP offer of the Flash gateway: PCMA, PCMU, speex and H264. */
    public static final String FLASH_DEFAULT_SDP =
            "v=0\r\n" +
            "o=Flash 1 1 IN IP4 127.0.0.1\r\n" +
            "s=Flash\r\n" +
            "c=IN IP4 127.0.0.1\r\n" +
            "t=0 0\r\n" +
            "m=audio 40000 RTP/AVP 8 0 100\r\n" +
            "a=rtpmap:8 PCMA/8000\r\n" +
            "a=rtpmap:0 PCMU/8000\r\n" +
            "a=rtpmap:100 speex/16000\r\n" +
            "a=sendrecv\r\n" +
            "m=video 40002 RTP/AVP 119\r\n" +
            "a=rtpmap:119 H264/90000\r\n" +
            "a=fmtp:119 packetization-mode=1;profile-level-id=42e01f\r\n" +
            "a=sendrecv\r\n";

    /** SIP softphone offer: G729 (annexb=no), G.711, telephone-event and H264 without packetization mode. */
    public static final String BRIA_G729_H264 =
            "v=0\r\n" +
            "o=Bria 2 1 IN IP4 127.0.0.1\r\n" +
            "s=Bria\r\n" +
            "c=IN IP4 127.0.0.1\r\n" +
            "t=0 0\r\n" +
            "m=audio 40000 RTP/AVP 18 0 8 101\r\n" +
            "a=rtpmap:18 G729/8000\r\n" +
            "a=fmtp:18 annexb=no\r\n" +
            "a=rtpmap:0 PCMU/8000\r\n" +
            "a=rtpmap:8 PCMA/8000\r\n" +
            "a=rtpmap:101 telephone-event/8000\r\n" +
            "a=fmtp:101 0-15\r\n" +
            "a=sendrecv\r\n" +
            "m=video 40002 RTP/AVP 123\r\n" +
            "a=rtpmap:123 H264/90000\r\n" +
            "a=fmtp:123 profile-level-id=42801f\r\n" +
            "a=sendrecv\r\n";

    /** SIP softphone offer: opus, G.711, telephone-event and H264 in packetization mode 1. */
    public static final String BRIA_4_8_1_OPUS_H264 =
            "v=0\r\n" +
            "o=Bria 4.8.1 3 1 IN IP4 127.0.0.1\r\n" +
            "s=Bria 4.8.1\r\n" +
            "c=IN IP4 127.0.0.1\r\n" +
            "t=0 0\r\n" +
            "m=audio 40000 RTP/AVP 111 0 8 101\r\n" +
            "a=rtpmap:111 opus/48000/2\r\n" +
            "a=fmtp:111 useinbandfec=1\r\n" +
            "a=rtpmap:0 PCMU/8000\r\n" +
            "a=rtpmap:8 PCMA/8000\r\n" +
            "a=rtpmap:101 telephone-event/8000\r\n" +
            "a=fmtp:101 0-15\r\n" +
            "a=sendrecv\r\n" +
            "m=video 40002 RTP/AVP 123\r\n" +
            "a=rtpmap:123 H264/90000\r\n" +
            "a=fmtp:123 profile-level-id=42801f;packetization-mode=1\r\n" +
            "a=sendrecv\r\n";

    /** SIP offer: opus, telephone-event and H264 in packetization mode 0. */
    public static final String GENERIC_OPUS_H264_PACKETIZATION_0 =
            "v=0\r\n" +
            "o=Generic 4 1 IN IP4 127.0.0.1\r\n" +
            "s=Generic\r\n" +
            "c=IN IP4 127.0.0.1\r\n" +
            "t=0 0\r\n" +
            "m=audio 40000 RTP/AVP 111 101\r\n" +
            "a=rtpmap:111 opus/48000/2\r\n" +
            "a=rtpmap:101 telephone-event/8000\r\n" +
            "a=fmtp:101 0-15\r\n" +
            "a=sendrecv\r\n" +
            "m=video 40002 RTP/AVP 120\r\n" +
            "a=rtpmap:120 H264/90000\r\n" +
            "a=fmtp:120 profile-level-id=42e01f;packetization-mode=0\r\n" +
            "a=sendrecv\r\n";

    /**
     * Private, because every member is a static constant and the class is never meant to be
     * created.
     */
    private TestSdpFactory() {
    }
}
