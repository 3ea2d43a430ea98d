/*
 * Smoke tests that run a Chromium simulcast offer through SdpParser and then through the full
 * local-answer pipeline. That pipeline goes SdpConversions.buildSessionInfoFromParsed, then
 * SdpBuilder.buildSessionDescription, which uses MediaSdpBuilder for each media section. There are
 * no assertions, so a test passes unless parsing or building throws.
 */
package com.norvanix.sfu.sdp;

import com.norvanix.dtls.DtlsConnection;
import com.norvanix.media.codec.Codecs;
import com.norvanix.media.codec.CodecMode;
import com.norvanix.media.test.TestSdpFactory;
import com.norvanix.media.test.mock.MockMediaClient;
import com.norvanix.server.remote.webrtc.AgentException;
import com.norvanix.sfu.session.MediaEndpoint;
import com.norvanix.sfu.transport.ConnectionListener;
import com.norvanix.sfu.transport.session.DefaultMediaTransport;

import java.io.IOException;
import java.text.ParseException;
import java.util.UUID;

import javax.sdp.SdpException;
import javax.sdp.SessionDescription;

import org.junit.Test;

public class MediaSdpBuilderTest
{
    @Test
    public void testChromiumSimulcastOffer() throws SdpException, ParseException
    {
        // Both tests build the same codec configuration, with an empty first argument, true, and
        // STREAMING mode.
        Codecs config = Codecs.create("", true, CodecMode.STREAMING);
        // Parses the offer with a null third argument, where the second test supplies a random
        // UUID string.
        new SdpParser(TestSdpFactory.CHROMIUM_LATEST_SIMULCAST, config, null).parse();
    }

    @Test
    public void testLocalSdpGeneration() throws SdpException, ParseException, AgentException, IOException
    {
        Codecs config = Codecs.create("", true, CodecMode.STREAMING);
        SdpParser offer = new SdpParser(TestSdpFactory.CHROMIUM_LATEST_SIMULCAST, config, UUID.randomUUID().toString());
        offer.parse();

        SdpBuilder.SessionInfo sessionInfo = SdpConversions.buildSessionInfoFromParsed(
                offer,
                new DefaultMediaTransport("test", new MockMediaClient("test"), new ConnectionListener()
                {
                    @Override
                    public boolean onHandshake(DtlsConnection connection)
                    {
                        return true;
                    }

                    @Override
                    public void onClose()
                    {

                    }

                    @Override
                    public void onChannel(MediaEndpoint forwarder)
                    {

                    }
                }, null),
                false,
                SdpBuilder.Direction.IN,
                null);

        SdpBuilder builder = new SdpBuilder();
        SessionDescription local = builder.buildSessionDescription(sessionInfo);

        // Output is printed for manual inspection only.
        System.out.println("Local sdp:\n" + local.toString());
    }
}
