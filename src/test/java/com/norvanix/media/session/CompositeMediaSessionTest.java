/*
 * Builds a composite (ABR) media session from a streaming client, a codec set and a profile list,
 * the same way for both tests. The first test pairs each video session with its profile and checks
 * that an RTP video config built from the level 3.1 H.264 codecs reports that profile's size. The
 * second test registers two listeners that remove themselves on shutdown and checks that stop
 * still tells both.
 */
package com.norvanix.media.session;

import static org.junit.Assert.assertEquals;

import com.norvanix.cdn.profile.VideoStreamProfile;
import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.CodecMode;
import com.norvanix.media.listeners.SessionListenerAdapter;
import com.norvanix.media.codec.Codecs;
import com.norvanix.media.rtp.RtpVideoConfig;
import com.norvanix.media.test.mock.MockMediaClient;
import com.norvanix.sdk.client.StreamingMediaClient;
import com.norvanix.server.commons.rmi.data.impl.Stream;
import com.norvanix.server.commons.rmi.data.impl.VideoStreamProfileList;
import com.norvanix.server.license.TestLicence;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

/**
 * An ABR (composite) play as a CDN transcoder takes it: each profile of the play is the size its own video session
 * encodes.
 */
public class CompositeMediaSessionTest {

    @Test
    public void eachProfileIsTheEncodedSizeOfItsVideoSession() throws Exception {
        // The licence is installed before any session or codec set is created.
        TestLicence.install();
        String id = "abr-play";
        Codecs codecs = Codecs.create(id, true, CodecMode.STREAMING);
        StreamingMediaClient client = new StreamingMediaClient(new MockMediaClient(id), false, true);
        VideoStreamProfileList profiles = new VideoStreamProfileList();
        // The first profile is 640x480 and the second 320x240, so the two sessions must encode
        // different sizes.
        profiles.addAll(Arrays.asList(new VideoStreamProfile(640, 480, 25, 25, 500L, "H264", null, 0, 0, null, 0),
                new VideoStreamProfile(320, 240, 25, 25, 300L, "H264", null, 0, 0, null, 0)));
        CompositeMediaSession session = (CompositeMediaSession) SessionFactory.createSession(id, true);
        // The same profile list goes both to pre-initialisation and to the stream, so sessions and
        // stream describe the same profiles.
        session.preInitializeComposite(client, codecs, profiles, false);
        Stream stream = new Stream();
        stream.setProfiles(profiles);
        session.setStream(stream);

        session.setRequestedVideoResolution(640, 480);

        // H.264 at level 3.1, as a WebRTC offer names it
        List<Codec> h264 = codecs.getVideoCodecs().stream().filter(c -> c.toString().contains("42e01f")).collect(Collectors.toList());
        for (int i = 1; i <= 2; i++) {
            // Video sessions are read from index 1, and session i is paired with profile i-1:
            // session 1 with 640x480, session 2 with 320x240.
            RtpVideoConfig config = new RtpVideoConfig(h264, session.videoSessions.get(i));
            assertEquals(profiles.get(i - 1).getWidth().intValue(), config.getWidth());
            assertEquals(profiles.get(i - 1).getHeight().intValue(), config.getHeight());
        }
    }

    /** A listener that leaves the session when told of its shutdown (as a transcoder agent does) lets the next one be told too. */
    @Test
    public void listenerLeavingOnShutdownLetsTheNextOneBeTold() throws Exception {
        TestLicence.install();
        String id = "abr-stop";
        CompositeMediaSession session = (CompositeMediaSession) SessionFactory.createSession(id, true);
        session.preInitializeComposite(new StreamingMediaClient(new MockMediaClient(id), false, true),
                Codecs.create(id, true, CodecMode.STREAMING), new VideoStreamProfileList(), false);
        List<MediaSession> told = new java.util.ArrayList<>();
        for (int i = 0; i < 2; i++) {
            // Each listener removes itself from the session's listener list while shutdown is
            // notifying, which changes that list during the notification.
            session.addSessionEventListener(new SessionListenerAdapter() {
                @Override
                public void onSessionShutdown(MediaSession mediaSession) {
                    told.add(mediaSession);
                    mediaSession.getSessionEventListeners().remove(this);
                }
            });
        }
        session.stop();
        // Two entries means the first listener's removal did not stop the second from being told.
        assertEquals(2, told.size());
    }
}
