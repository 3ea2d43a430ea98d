/*
 * Parses one fixed SDP offer with the NIST SDP parser and checks what SdpMedia.create makes of
 * each of its two media sections. The audio section yields its single SSRC with cname, the stream
 * id from msid, its direction and ICE ufrag. The video section yields its rids and only the first
 * SSRC of each FID group. Each test parses the offer afresh through parse().
 */
package com.norvanix.sdp.datachannel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.norvanix.routing.session.MediaType;

import gov.nist.javax.sdp.parser.SDPAnnounceParser;

import java.util.Arrays;
import java.util.List;

import javax.sdp.MediaDescription;

import org.junit.Test;

/**
 * The media sections that SFU tracks are made from: a plain audio section with one source and a
 * simulcast video section whose retransmission SSRCs must not count as layers.
 */
public class SdpMediaTest {

    /**
     * Lines end in CRLF as SDP requires; the video section carries neither a direction attribute
     * nor msid, which the simulcast test relies on.
     */
    private static final String SDP = "v=0\r\n"
            + "o=- 1 2 IN IP4 127.0.0.1\r\n"
            + "s=-\r\n"
            + "t=0 0\r\n"
            + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\n"
            + "c=IN IP4 0.0.0.0\r\n"
            + "a=ice-ufrag:abcd\r\n"
            + "a=mid:0\r\n"
            + "a=sendonly\r\n"
            + "a=msid:stream1 audio1\r\n"
            + "a=ssrc:1001 cname:peer\r\n"
            + "m=video 9 UDP/TLS/RTP/SAVPF 96 97\r\n"
            + "c=IN IP4 0.0.0.0\r\n"
            + "a=ice-ufrag:abcd\r\n"
            + "a=mid:1\r\n"
            + "a=rid:h send\r\n"
            + "a=rid:l send\r\n"
            + "a=ssrc-group:FID 2001 2002\r\n"
            + "a=ssrc-group:FID 3001 3002\r\n"
            + "a=ssrc:2001 cname:peer\r\n"
            + "a=ssrc:2002 cname:peer\r\n"
            + "a=ssrc:3001 cname:peer\r\n"
            + "a=ssrc:3002 cname:peer\r\n";

    private List<SdpMedia> parse() throws Exception {
        List<?> sections = new SDPAnnounceParser(SDP).parse().getMediaDescriptions(false);
        // Sections come back in the order of their m= lines, so index 0 is the audio section and
        // index 1 the video one.
        return Arrays.asList(SdpMedia.create((MediaDescription) sections.get(0), null),
                SdpMedia.create((MediaDescription) sections.get(1), null));
    }

    @Test
    public void audioSectionGivesOneSourceWithItsStreamAndDirection() throws Exception {
        SdpMedia audio = parse().get(0);

        assertEquals(MediaType.AUDIO, audio.getMediaType());
        assertEquals("0", audio.getMid());
        assertEquals("sendonly", audio.getDirection());
        assertEquals("stream1", audio.getStreamId());
        // The SSRC is read twice: as the attribute's text and as the parsed number with its cname.
        assertEquals("1001", audio.getSsrc());
        assertEquals(1001L, audio.getSsrcInfo().getSsrc());
        assertEquals("peer", audio.getSsrcInfo().getCname());
        assertEquals("abcd", audio.getUfrag());
    }

    @Test
    public void simulcastSectionListsRidsAndMediaSsrcsWithoutRetransmission() throws Exception {
        SdpMedia video = parse().get(1);

        assertEquals(Arrays.asList("h", "l"), video.getRids());
        // Of FID pairs 2001/2002 and 3001/3002 the second SSRC is the retransmission one, leaving
        // 2001 and 3001 in group order.
        assertEquals(Arrays.asList(2001L, 3001L), video.getSsrcs());
        // With no direction attribute in the section, sendrecv is the default.
        assertEquals("sendrecv", video.getDirection());
        assertNull(video.getStreamId());
    }
}
