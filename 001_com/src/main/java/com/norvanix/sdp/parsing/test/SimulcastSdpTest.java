/*
 * Runs a simulcast offer through parsing, track creation and answer building, checking that its
 * two m-lines stay two tracks and then two answer media entries.
 */
package com.norvanix.sdp.parsing.test;

import com.norvanix.media.codec.Codecs;
import com.norvanix.media.codec.CodecMode;
import com.norvanix.media.test.TestSdpFactory;
import com.norvanix.sfu.sdp.SdpBuilder;
import com.norvanix.sfu.sdp.SdpConversions;
import com.norvanix.sfu.sdp.SdpParser;
import com.norvanix.sfu.track.TrackFactory;
import com.norvanix.testsuite.ice.IceTransport;

import java.io.IOException;
import java.text.ParseException;
import java.util.List;
import java.util.UUID;

import javax.sdp.SdpException;

import org.junit.Assert;
import org.junit.Test;

public class SimulcastSdpTest
{
    @Test
    public void parseSimulcastSdpTracks()
            throws SdpException, ParseException, IOException
    {
        Codecs endpoint = Codecs.create("", true, CodecMode.STREAMING);

        // The test calls nothing on the transport itself; it is only passed to buildSessionInfo.
        IceTransport transport = new IceTransport();

        SdpParser sdp = new SdpParser(TestSdpFactory.CHROMIUM_LATEST_SIMULCAST, endpoint, UUID.randomUUID().toString());
        sdp.parse();

        List tracks = TrackFactory.createTracks(sdp);

        // simulcast offer has 2 m-lines
        Assert.assertEquals(2L, tracks.size());

        // Builds answer-side session data from the tracks with Direction.IN; one media entry per
        // track is expected, two here.
        SdpBuilder.SessionInfo sessionInfo = SdpConversions.buildSessionInfo(tracks, transport, false, SdpBuilder.Direction.IN, null, endpoint);

        Assert.assertEquals(2L, sessionInfo.media.size());

        Object sdpAnswer = new SdpBuilder().buildSessionDescription(sessionInfo);

        // Only a non-null text form of the built answer is required.
        Assert.assertNotNull(sdpAnswer.toString());
    }

}
