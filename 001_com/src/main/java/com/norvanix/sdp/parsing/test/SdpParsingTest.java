/*
 * Parses fixed session descriptions with SdpParser and checks how many media sections come out and
 * how ICE credentials are spread over them. Every test builds the same codec set, creates a parser
 * from an SDP text, the codecs and a fresh random UUID string, and calls parse() before reading
 * getMediaSections(). Most tests expect two sections with non-null ICE username fragment and
 * password and compare these across sections; one checks retransmission ids on video sections and
 * one passes the parsed result on to TrackFactory.
 */
package com.norvanix.sdp.parsing.test;

import com.norvanix.media.codec.Codecs;
import com.norvanix.media.codec.CodecMode;
import com.norvanix.media.test.TestSdpFactory;
import com.norvanix.sfu.sdp.MediaSection;
import com.norvanix.sfu.sdp.SdpParser;
import com.norvanix.sfu.track.TrackFactory;
import com.norvanix.sfu.session.MediaType;

import java.text.ParseException;
import java.util.UUID;

import javax.sdp.SdpException;

import org.junit.Assert;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

public class SdpParsingTest
{

    @Test
    public void chromeSdpYieldsTwoTracks()
            throws SdpException, ParseException
    {
        // The same codec setup is used in each test, so differences in results come only from the
        // SDP text given to the parser.
        Codecs endpoint = Codecs.create("", true, CodecMode.STREAMING);

        // A new random UUID string is passed on each run, so no assertion depends on a fixed value
        // for that argument.
        SdpParser parser = new SdpParser(TestSdpFactory.CHROMIUM_LATEST, endpoint, UUID.randomUUID().toString());
        parser.parse();
        // The SDP is expected to give two sections, and each section must report both an ICE
        // password and a username fragment.
        assertEquals(2, parser.getMediaSections().size());
        assertNotNull(parser.getMediaSections().get(0).getIcePassword());
        assertNotNull(parser.getMediaSections().get(0).getIceUfrag());
        assertNotNull(parser.getMediaSections().get(1).getIcePassword());
        assertNotNull(parser.getMediaSections().get(1).getIceUfrag());

        // For this SDP the sections are expected to share one ICE password but report different
        // username fragments, so the ufrag is read per section rather than shared between them.
        assertEquals(parser.getMediaSections().get(0).getIcePassword(), parser.getMediaSections().get(1).getIcePassword());
        assertNotEquals(parser.getMediaSections().get(0).getIceUfrag(), parser.getMediaSections().get(1).getIceUfrag());
    }

    @Test
    public void simulcastSdpYieldsTwoTracks()
            throws SdpException, ParseException
    {
        Codecs endpoint = Codecs.create("", true, CodecMode.STREAMING);

        // The simulcast variant is expected to give the same two sections as the plain one, so
        // simulcast must not add sections of its own.
        SdpParser parser = new SdpParser(TestSdpFactory.CHROMIUM_LATEST_SIMULCAST, endpoint, UUID.randomUUID().toString());
        parser.parse();
        assertEquals(2, parser.getMediaSections().size());
        assertNotNull(parser.getMediaSections().get(0).getIcePassword());
        assertNotNull(parser.getMediaSections().get(0).getIceUfrag());
        assertNotNull(parser.getMediaSections().get(1).getIcePassword());
        assertNotNull(parser.getMediaSections().get(1).getIceUfrag());

        // Credential checks match chromeSdpYieldsTwoTracks: one shared password, two distinct
        // username fragments.
        assertEquals(parser.getMediaSections().get(0).getIcePassword(), parser.getMediaSections().get(1).getIcePassword());
        assertNotEquals(parser.getMediaSections().get(0).getIceUfrag(), parser.getMediaSections().get(1).getIceUfrag());
    }

    @Test
    public void firefoxSdpYieldsTwoTracks()
            throws SdpException, ParseException
    {
        Codecs endpoint = Codecs.create("", true, CodecMode.STREAMING);
        // Both m-lines in this offer give the same ice-pwd and the same ice-ufrag, so the
        // assertEquals on ufrag below expects the parser to return the same ufrag for the two
        // sections.
        String sdp = "v=0\n" +
                "o=mozilla...THIS_IS_SDPARTA-83.0 5443332999680513435 0 IN IP4 0.0.0.0\n" +
                "s=-\n" +
                "t=0 0\n" +
                "a=sendrecv\n" +
                "a=fingerprint:sha-256 3D:FF:7A:00:F2:4D:6A:6C:7E:3C:1C:B5:93:11:38:25:F9:D8:0D:6D:E6:54:DB:3B:BD:B7:8A:50:42:21:A9:63\n" +
                "a=group:BUNDLE 0 1\n" +
                "a=ice-options:trickle\n" +
                "a=msid-semantic:WMS *\n" +
                //audio
                "m=audio 9 UDP/TLS/RTP/SAVPF 109 9 0 8 101\n" +
                "c=IN IP4 0.0.0.0\n" +
                "a=sendonly\n" +
                "a=extmap:1 urn:ietf:params:rtp-hdrext:ssrc-audio-level\n" +
                "a=extmap:2/recvonly urn:ietf:params:rtp-hdrext:csrc-audio-level\n" +
                "a=extmap:3 urn:ietf:params:rtp-hdrext:sdes:mid\n" +
                "a=fmtp:109 maxplaybackrate=48000;stereo=1;useinbandfec=1\n" +
                "a=fmtp:101 0-15\n" +
                "a=ice-pwd:808b9e155c0a7ce9b090fca17382107b\n" +
                "a=ice-ufrag:3b05727b\n" +
                "a=mid:0\n" +
                "a=msid:{ff0f24f8-18cc-4d20-b1b6-08aafe459172} {5b7cbeb6-1312-4313-b16a-8b0dce40dabd}\n" +
                "a=rtcp-mux\n" +
                "a=rtpmap:109 opus/48000/2\n" +
                "a=rtpmap:9 G722/8000/1\n" +
                "a=rtpmap:0 PCMU/8000\n" +
                "a=rtpmap:8 PCMA/8000\n" +
                "a=rtpmap:101 telephone-event/8000\n" +
                "a=setup:actpass\n" +
                "a=ssrc:614382321 cname:{ce96d5b6-97de-4436-8472-427e7d7edc7e}\n" +
                //video
                "m=video 9 UDP/TLS/RTP/SAVPF 120 124 121 125 126 127 97 98\n" +
                "c=IN IP4 0.0.0.0\n" +
                "a=sendonly\n" +
                "a=extmap:3 urn:ietf:params:rtp-hdrext:sdes:mid\n" +
                "a=extmap:4 http://www.webrtc.org/experiments/rtp-hdrext/abs-send-time\n" +
                "a=extmap:5 urn:ietf:params:rtp-hdrext:toffset\n" +
                "a=extmap:6/recvonly http://www.webrtc.org/experiments/rtp-hdrext/playout-delay\n" +
                "a=extmap:7 http://www.ietf.org/id/draft-holmer-rmcat-transport-wide-cc-extensions-01\n" +
                "a=extmap:8/sendonly urn:ietf:params:rtp-hdrext:sdes:rtp-stream-id\n" +
                "a=extmap:9/sendonly urn:ietf:params:rtp-hdrext:sdes:repaired-rtp-stream-id\n" +
                "a=fmtp:126 profile-level-id=42e01f;level-asymmetry-allowed=1;packetization-mode=1\n" +
                "a=fmtp:97 profile-level-id=42e01f;level-asymmetry-allowed=1\n" +
                "a=fmtp:120 max-fs=12288;max-fr=60\n" +
                "a=fmtp:124 apt=120\n" +
                "a=fmtp:121 max-fs=12288;max-fr=60\n" +
                "a=fmtp:125 apt=121\n" +
                "a=fmtp:127 apt=126\n" +
                "a=fmtp:98 apt=97\n" +
                "a=ice-pwd:808b9e155c0a7ce9b090fca17382107b\n" +
                "a=ice-ufrag:3b05727b\n" +
                "a=mid:1\n" +
                "a=msid:{ff0f24f8-18cc-4d20-b1b6-08aafe459172} {9f55a391-885d-4520-b5e6-adf21be4fbdd}\n" +
                "a=rid:h send\n" +
                "a=rid:m send\n" +
                "a=rid:l send\n" +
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
                "a=simulcast:send h;m;l\n" +
                "a=ssrc:829094565 cname:{ce96d5b6-97de-4436-8472-427e7d7edc7e}\n" +
                "a=ssrc:1943492935 cname:{ce96d5b6-97de-4436-8472-427e7d7edc7e}\n" +
                "a=ssrc:4175878792 cname:{ce96d5b6-97de-4436-8472-427e7d7edc7e}\n" +
                "a=ssrc:1182101430 cname:{ce96d5b6-97de-4436-8472-427e7d7edc7e}\n" +
                "a=ssrc:4215983146 cname:{ce96d5b6-97de-4436-8472-427e7d7edc7e}\n" +
                "a=ssrc:1945378524 cname:{ce96d5b6-97de-4436-8472-427e7d7edc7e}\n" +
                "a=ssrc-group:FID 829094565 1943492935\n" +
                "a=ssrc-group:FID 4175878792 1182101430\n" +
                "a=ssrc-group:FID 4215983146 1945378524";

        // The inline offer has a BUNDLE group of mids 0 and 1, an audio m-line then a video
        // m-line; the video one also lists three rid send layers, a simulcast send line and three
        // FID ssrc-groups, each pairing a media SSRC with a retransmission SSRC.
        SdpParser parser = new SdpParser(sdp, endpoint, UUID.randomUUID().toString());
        parser.parse();
        // Despite the three simulcast layers and six SSRCs in the video m-line, exactly two
        // sections are expected, one per m-line.
        assertEquals(2, parser.getMediaSections().size());
        assertNotNull(parser.getMediaSections().get(0).getIcePassword());
        assertNotNull(parser.getMediaSections().get(0).getIceUfrag());
        assertNotNull(parser.getMediaSections().get(1).getIcePassword());
        assertNotNull(parser.getMediaSections().get(1).getIceUfrag());

        assertEquals(parser.getMediaSections().get(0).getIcePassword(), parser.getMediaSections().get(1).getIcePassword());
        assertEquals(parser.getMediaSections().get(0).getIceUfrag(), parser.getMediaSections().get(1).getIceUfrag());
    }

    @Test
    public void electronVideoTrackHasMedia()
            throws SdpException, ParseException
    {
        Codecs endpoint = Codecs.create("", true, CodecMode.STREAMING);
        SdpParser parser = new SdpParser(TestSdpFactory.ELECTRON_ZCLIENT, endpoint, UUID.randomUUID().toString());
        parser.parse();
        // As with the other SDPs, two sections are expected from this one.
        Assert.assertEquals(2, parser.getMediaSections().size());
        // Only sections whose kind is VIDEO are checked; audio sections are not asserted on at
        // all.
        for (MediaSection ms : parser.getMediaSections())
        {
            // A non-null getRtxId is required for each video section, so the parser must find a
            // retransmission format for video in this SDP.
            if (ms.getKind().equals(MediaType.VIDEO))
                Assert.assertNotNull(ms.getRtxId());
        }
    }

    @Test
    public void simulcastTrackCount()
            throws SdpException, ParseException
    {
        Codecs endpoint = Codecs.create("", true, CodecMode.STREAMING);
        SdpParser parser = new SdpParser(TestSdpFactory.CHROMIUM_LATEST_SIMULCAST, endpoint, UUID.randomUUID().toString());
        parser.parse();
        // TrackFactory.createTracks works from the parsed parser, and the simulcast SDP is
        // expected to give two tracks, the same as its section count, so simulcast layers are not
        // counted as separate tracks.
        Assert.assertEquals(2, TrackFactory.createTracks(parser).size());
    }

}
