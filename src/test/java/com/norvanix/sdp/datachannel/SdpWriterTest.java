/*
 * Tests an offer-to-answer round trip. The offer text is parsed into SdpMedia and turned into
 * tracks by TrackFactory. Each track's direction is then flipped before SdpBuilder and SdpWriter
 * produce the answer text. That answer goes back through the same parse helper, so its mids,
 * directions, rids and ICE ufrag are checked as the offer's own parser reads them.
 * LoopbackTransport supplies fixed ICE credentials, a generated DTLS certificate and no
 * candidates. A last test checks how SdpSource hands out mids.
 */
package com.norvanix.sdp.datachannel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norvanix.core.track.sdp.SdpSession;
import com.norvanix.dtls.CertificateProvider;
import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.CodecType;
import com.norvanix.media.codec.DynamicCodec;
import com.norvanix.track.model.Track;
import com.norvanix.track.model.TrackFactory;
import com.norvanix.transport.ice.TransportSession;

import gov.nist.javax.sdp.parser.SDPAnnounceParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.sdp.MediaDescription;

import org.bouncycastle.tls.crypto.TlsCertificate;
import org.ice4j.ice.LocalCandidate;
import org.junit.Test;

/**
 * The SFU answer to a publisher's offer: tracks made from the offer are written back as one
 * bundled SDP that the offer's own parser reads as the mirror of the offer.
 */
public class SdpWriterTest {

    /**
     * The offer has two sendonly sections: audio as mid 0 with one SSRC and payload type 111, and
     * video as mid 1 with payload type 96 and rids h and l. SDP lines end in CRLF. The second test
     * replaces the two rid lines by matching them verbatim, so they must stay adjacent and in this
     * order.
     */
    private static final String OFFER = "v=0\r\n"
            + "o=- 1 2 IN IP4 127.0.0.1\r\n"
            + "s=-\r\n"
            + "t=0 0\r\n"
            + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\n"
            + "c=IN IP4 0.0.0.0\r\n"
            + "a=mid:0\r\n"
            + "a=sendonly\r\n"
            + "a=ssrc:1001 cname:peer\r\n"
            + "m=video 9 UDP/TLS/RTP/SAVPF 96\r\n"
            + "c=IN IP4 0.0.0.0\r\n"
            + "a=mid:1\r\n"
            + "a=sendonly\r\n"
            + "a=rid:h send\r\n"
            + "a=rid:l send\r\n";

    /**
     * Each media description becomes one SdpMedia, in the order it appears in the text. Offer and
     * answer both go through here.
     */
    private static List<SdpMedia> parse(String sdp) throws Exception {
        List<SdpMedia> media = new ArrayList<>();
        for (Object md : new SDPAnnounceParser(sdp).parse().getMediaDescriptions(false)) {
            media.add(SdpMedia.create((MediaDescription) md, null));
        }
        return media;
    }

    @Test
    public void answerMirrorsTheOfferInOneBundle() throws Exception {
        List<SdpMedia> offer = parse(OFFER);
        // The anonymous session exposes the parsed offer under a fixed session id; offer must stay
        // effectively final for the capture.
        List<Track> tracks = TrackFactory.createTracksFromSession(new SdpSession() {
            public List<SdpMedia> getMedia() {
                return offer;
            }

            public String getMediaSessionId() {
                return "session";
            }
        });
        // Inverting the offer's sendonly gives the answer's local state; the recvonly checks below
        // depend on this step running before createDescription.
        for (Track track : tracks) {
            track.setLocalState(SdpBuilder.invertDirection(track.getLocalState()));
        }
        // These payload types match the offer's 111 and 96. The helper gives audio 2 channels,
        // which is where "opus/48000/2" comes from.
        List<Codec> formats = List.of(codec("opus", 111, 48000, CodecType.AUDIO), codec("VP8", 96, 90000, CodecType.VIDEO));
        SdpWriter.SdpDescription description = SdpBuilder.createDescription(tracks, new LoopbackTransport(), false,
                SdpWriter.Role.IN, formats, null);
        String answer = new SdpWriter().write(description).toString();

        assertTrue(answer, answer.contains("a=group:BUNDLE 0 1"));
        // the answer takes the DTLS client role its transport opens with
        assertTrue(answer, answer.contains("a=setup:active"));
        // Parsing the answer back is what proves the offer's own parser can read it.
        List<SdpMedia> written = parse(answer);
        assertEquals(2, written.size());
        assertEquals("0", written.get(0).getMid());
        assertEquals("recvonly", written.get(0).getDirection());
        assertEquals("1", written.get(1).getMid());
        assertEquals("recvonly", written.get(1).getDirection());
        // Compared as sets, so the order in which the rids are written does not matter.
        assertEquals(Set.of("h", "l"), new HashSet<>(written.get(1).getRids()));
        assertTrue(answer, answer.contains("a=simulcast:recv "));
        // The ufrag comes straight from LoopbackTransport.getUfrag.
        assertEquals("ufrag", written.get(1).getUfrag());

        // the tracks take the codec the answer names first for them
        SdpBuilder.applyTracks(description, tracks);
        // applyTracks runs after the answer is written, and sets each track's receive codec from
        // the payload type listed first for its section.
        assertTrue(answer, answer.contains("a=rtpmap:111 opus/48000/2"));
        assertEquals("opus", tracks.get(0).getRecvCodec().getName());
        for (Track layer : tracks.get(1).getSubTracks()) {
            assertEquals("VP8", layer.getRecvCodec().getName());
        }
    }

    /** A video section with three SSRCs in a SIM group and no rids keeps one layer per SSRC and is answered without rids. */
    @Test
    public void simulcastBySsrcKeepsEveryLayer() throws Exception {
        // The SIM group stands in for the rid lines, leaving the audio section unchanged.
        List<SdpMedia> offer = parse(OFFER.replace("a=rid:h send\r\na=rid:l send\r\n", "a=ssrc-group:SIM 1111 2222 3333\r\n"
                + "a=ssrc:1111 cname:peer\r\na=ssrc:2222 cname:peer\r\na=ssrc:3333 cname:peer\r\n"));
        List<Track> tracks = TrackFactory.createTracksFromSession(new SdpSession() {
            public List<SdpMedia> getMedia() {
                return offer;
            }

            public String getMediaSessionId() {
                return "session";
            }
        });
        // One sub-track per SSRC in the SIM group: 1111, 2222 and 3333 give three.
        assertEquals(3, tracks.get(1).getSubTracks().size());
        String answer = new SdpWriter().write(SdpBuilder.createDescription(tracks, new LoopbackTransport(), false,
                SdpWriter.Role.IN, List.of(codec("opus", 111, 48000, CodecType.AUDIO), codec("VP8", 96, 90000, CodecType.VIDEO)), null)).toString();
        // No rid line of any kind is written when the layers come from SSRCs.
        assertFalse(answer, answer.contains("a=rid"));
    }

    /**
     * Video gets null channels, so its rtpmap carries only name and rate.
     */
    private static Codec codec(String name, int pt, int rate, CodecType type) {
        DynamicCodec codec = new DynamicCodec();
        codec.setName(name);
        codec.setPt(pt);
        codec.setSampleRate(rate);
        codec.setChannels(type == CodecType.AUDIO ? 2 : null);
        codec.setType(type);
        return codec;
    }

    @Test
    public void midsTakenByThePeerAreSkipped() {
        // The peer has taken mids 0 and 2, so the first free mid is 1. The next call skips 2,
        // which is also taken, and returns 3.
        SdpSource source = new SdpSource();
        source.addMid("0");
        source.addMid("2");
        assertEquals("1", source.nextMid());
        assertEquals("3", source.nextMid());
    }

    /** A transport on this machine with no candidates yet. */
    private static class LoopbackTransport implements TransportSession {
        /**
         * The first certificate of a chain generated for this transport, returned for the DTLS
         * fingerprint.
         */
        private final TlsCertificate certificate;

        LoopbackTransport() throws Exception {
            certificate = CertificateProvider.generate(null).getCertificate().getCertificateAt(0);
        }

        public String getId() {
            return "transport";
        }

        public int getStreamCount() {
            return 9;
        }

        public String getUfrag() {
            return "ufrag";
        }

        public String getPassword() {
            return "password";
        }

        public TlsCertificate getDtlsCertificate() {
            return certificate;
        }

        public List<LocalCandidate> getLocalCandidates() {
            // An empty list means the answer is built with no candidates gathered.
            return Collections.emptyList();
        }

        public void setRemoteCredentials(String fingerprint, String hash, String ufrag, List<Track> tracks) {
            // The answer path must not hand remote credentials to this transport; if it does, the
            // test fails with this exception.
            throw new UnsupportedOperationException();
        }

        public void addRemoteCandidates(List<Track> candidates) {
            throw new UnsupportedOperationException();
        }

        public void close() {
        }
    }
}
