/*
 * Manual integration tests that print results instead of asserting, so each test passes as long as
 * nothing throws. compositeRoundTrip boots the server and exchanges SDP between a subscribing and
 * a publishing composite session that share the same two H264 profiles. cdnManifestNames prints a
 * CDN manifest and the names parsed from HLS playlist paths. cdnProfileDirectPublish boots the
 * server and publishes a direct composite stream built from the video parts of the configured CDN
 * profiles. The long sleeps keep the JVM running so media can be watched while the test is alive.
 */
package com.norvanix.media.session;

import com.norvanix.cdn.profile.IStreamProfile;
import com.norvanix.cdn.profile.VideoStreamProfile;
import com.norvanix.directpublish.test.DirectCompositePublisher;
import com.norvanix.media.codec.CodecMode;
import com.norvanix.media.codec.Codecs;
import com.norvanix.media.output.hls.playlist.Manifest;
import com.norvanix.media.sdp.SdpDirection;
import com.norvanix.media.session2.AnswerDescriptionConfig;
import com.norvanix.media.session2.MediaDescriptionConfig;
import com.norvanix.media.test.mock.MockMediaClient;
import com.norvanix.sdk.client.CompositeStreamingMediaClient;
import com.norvanix.sdk.client.StreamingMediaClient;
import com.norvanix.server.CdnService;
import com.norvanix.server.Server;
import com.norvanix.server.hls.HLSServerHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.sdp.SessionDescription;

import org.junit.Test;

public class CompositeSessionTest {

    @Test
    public void compositeRoundTrip() throws Exception {
        Server.main(new String[]{});
        String s1 = "test-subscribe";
        MockMediaClient client1 = new MockMediaClient(s1);
        Codecs codecs1 = Codecs.create(s1, true, CodecMode.STREAMING);
        StreamingMediaClient wcsClient1 = new StreamingMediaClient(client1, true, true);

        CompositeMediaSession subscribe = new CompositeMediaSession(s1);
        List<VideoStreamProfile> profiles1 = new ArrayList<>(2);
        // Two H264 renditions, 640x480 and 1280x720, with the remaining constructor arguments left
        // zero or null.
        profiles1.add(new VideoStreamProfile(640, 480, 60, 30, 0L, "h264", null, 0, 0, null, 0));
        profiles1.add(new VideoStreamProfile(1280, 720, 60, 30, 0L, "h264", null, 0, 0, null, 0));
        subscribe.preInitializeComposite(wcsClient1, codecs1, profiles1, true);

        // Both subscriber configs are recvonly, and the subscriber builds its SDP first, passing
        // null for the sent offer.
        AnswerDescriptionConfig answer = new AnswerDescriptionConfig(true, SdpDirection.recvonly);
        MediaDescriptionConfig config = new MediaDescriptionConfig(true, SdpDirection.recvonly);
        SessionDescription sdp = subscribe.createLocalSdp(answer, config, null);
        System.out.println(sdp.toString());

        String s2 = "test-publish";
        MockMediaClient client2 = new MockMediaClient(s2);
        CompositeStreamingMediaClient wcsClient2 = new CompositeStreamingMediaClient(client2, true);
        CompositeMediaSession publish = new CompositeMediaSession(s2);
        // The publisher reuses the subscriber's codecs1 and profiles1, so both sides start from
        // the same codec set and renditions.
        publish.preInitializeComposite(wcsClient2, codecs1, profiles1, true);
        // The subscriber's SDP travels as text into the publisher, with fromSip false and
        // conversion off. The publisher's sendonly SDP then goes back to the subscriber, this time
        // with fromSip true.
        publish.setRemoteSDP(sdp.toString(), false, false);

        SessionDescription sdp2 = publish.createLocalSdp(new AnswerDescriptionConfig(false, SdpDirection.sendonly), new MediaDescriptionConfig(false, SdpDirection.sendonly), null);
        System.out.println(sdp2.toString());
        subscribe.setRemoteSDP(sdp2.toString(), true, false);

        // Sleeps 100 seconds so the negotiated sessions stay alive after setup.
        Thread.sleep(100000);

    }

    @Test
    public void cdnManifestNames() {
        String cdnManifest = Manifest.createCDNManifest(0, 640);
        System.out.println(cdnManifest);
        // Prints the names parsed from a top-level playlist path and from a per-rendition playlist
        // path so they can be compared by eye.
        String c_stream = HLSServerHandler.extractStreamName("/c-stream/c-stream.m3u8");
        System.out.println("Stream name " + c_stream);
        String p720 = HLSServerHandler.extractLastPathPart("/c-stream/c-stream-720p/c-stream-720p.m3u8");
        System.out.println("Playlist name " + p720);
    }

    @Test
    public void cdnProfileDirectPublish() throws InterruptedException, IOException {
        Server.main(new String[]{});
        String streamName = "c-test";
        ArrayList<VideoStreamProfile> profiles = new ArrayList<>(2);
        // Profiles without a video part are skipped, so the publisher receives only video
        // renditions.
        for (IStreamProfile profile : CdnService.getInstance().getProfiles().values()) {
            if (profile.getVideo() != null) {
                profiles.add(profile.getVideo());
            }
        }
        DirectCompositePublisher publisher = new DirectCompositePublisher(streamName, null, null, profiles);
        publisher.awaitStatusChange(10000);
        // Sleeps about 2.8 hours so the published stream keeps running after the status wait.
        Thread.sleep(10000000);
    }

}
