/*
 * Parses the CHROMIUM_LATEST_SIMULCAST offer, turns it into tracks, builds an SdpWriter
 * description with role IN from those tracks and a new IceSession, and serializes it. parse runs
 * before TrackFactory reads the description, and the count of two tracks is expected to carry
 * through as two media sections in the built description.
 */
package com.norvanix.sdp.tests;

import com.norvanix.media.codec.CodecMode;
import com.norvanix.media.codec.Codecs;
import com.norvanix.media.test.TestSdpFactory;
import com.norvanix.sdp.datachannel.SdpBuilder;
import com.norvanix.routing.session.sdp.SdpDescription;
import com.norvanix.sdp.datachannel.SdpWriter;
import com.norvanix.track.model.TrackFactory;
import com.norvanix.ice.session.IceSession;
import com.norvanix.server.port.PortAllocationException;

import java.io.IOException;
import java.text.ParseException;
import java.util.List;
import java.util.UUID;

import javax.sdp.SdpException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import org.junit.Test;

public class SdpParseTest {

    @Test
    public void testParseSimulcastOffer() throws SdpException, ParseException, IOException, PortAllocationException {
        Codecs codecs = Codecs.create("", true, CodecMode.STREAMING);
        IceSession iceSession = new IceSession();
        SdpDescription sdp = new SdpDescription(TestSdpFactory.CHROMIUM_LATEST_SIMULCAST, codecs, UUID.randomUUID().toString());
        sdp.parse();
        List tracks = TrackFactory.createTracksFromSession(sdp);
        //Two tracks
        assertEquals(2, tracks.size());
        // The Codecs instance that parsed the offer is passed to the builder as well.
        SdpWriter.SdpDescription result = SdpBuilder.createDescription(tracks, iceSession, false, SdpWriter.Role.IN, null, codecs);
        //Two SDP md
        assertEquals(2, result.media.size());
        SdpWriter writer = new SdpWriter();
        // Passing needs write to return an object without throwing.
        assertNotNull(writer.write(result).toString());
    }
}
