package com.norvanix.sfu.sdp;

import static org.junit.Assert.assertEquals;

import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.CodecMode;
import com.norvanix.media.codec.Codecs;
import com.norvanix.media.sdp.SdpDirection;
import com.norvanix.sdk.setting.Settings;

import java.util.List;

import org.junit.After;
import org.junit.Test;

public class SdpParserCodecTest {

    /**
     * Payload type 98 is a codec the server does not know. 101 is rtx tied to 100 by apt, so each
     * section should keep one codec.
     */
    private static final String OFFER = "v=0\r\n"
            + "o=- 1 2 IN IP4 127.0.0.1\r\n"
            + "s=-\r\n"
            + "t=0 0\r\n"
            + "m=audio 9 UDP/TLS/RTP/SAVPF 111 98\r\n"
            + "c=IN IP4 0.0.0.0\r\n"
            + "a=rtpmap:111 opus/48000/2\r\n"
            + "a=rtpmap:98 unknowncodec/8000\r\n"
            + "a=sendonly\r\n"
            + "m=video 9 UDP/TLS/RTP/SAVPF 100 101\r\n"
            + "c=IN IP4 0.0.0.0\r\n"
            + "a=rtpmap:100 VP8/90000\r\n"
            + "a=rtpmap:101 rtx/90000\r\n"
            + "a=fmtp:101 apt=100\r\n"
            + "a=recvonly\r\n";

    @After
    public void resetSettings() {
        // Resets the exclude setting so it does not carry over into other tests.
        Settings.CODECS_EXCLUDE_STREAMING.resetValue();
    }

    /**
     * Offered codecs are matched against the server's codec list: known ones are kept with the
     * payload type of the offer, unknown codecs and rtx are left out; the direction is read.
     */
    @Test
    public void keepsKnownCodecsWithOfferedPayloadTypes() throws Exception {
        // g729 is left out: its licence lookup needs the running server's licence manager.
        Settings.CODECS_EXCLUDE_STREAMING.setValue("g729");
        SdpParser parser = new SdpParser(OFFER, Codecs.create("", true, CodecMode.STREAMING), "s");
        parser.parse();

        MediaSection audio = parser.getMediaSections().get(0);
        List<Codec> audioCodecs = audio.getExtraCodecs();
        // Only opus is left: unknowncodec on 98 is dropped.
        assertEquals(1, audioCodecs.size());
        assertEquals("opus", audioCodecs.get(0).getName().toLowerCase());
        // The payload type is the offer's 111, not one of the server's own.
        assertEquals(111, audioCodecs.get(0).getPt());
        // The direction is the one written in the offer, not its mirror.
        assertEquals(SdpDirection.sendonly, audio.getDirection());

        MediaSection video = parser.getMediaSections().get(1);
        // rtx on 101 is dropped even though its fmtp refers to the kept VP8.
        assertEquals(1, video.getExtraCodecs().size());
        assertEquals("VP8", video.getExtraCodecs().get(0).getName().toUpperCase());
        assertEquals(100, video.getExtraCodecs().get(0).getPt());
        assertEquals(SdpDirection.recvonly, video.getDirection());
    }
}
