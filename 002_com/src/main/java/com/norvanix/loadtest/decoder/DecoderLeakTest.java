/*
 * Checks that a VideoDistributor releases every DecoderResult it is given. It starts the server
 * and sizes the distributor queue to the frame count, builds a mock-backed media session and video
 * config, and pushes 600 clones of one base picture, taking a reference on each. It then waits for
 * the distributor to drain and stop, and asserts that the reference counts of all frames add up to
 * zero.
 */
package com.norvanix.loadtest.decoder;

import com.norvanix.media.codec.CodecMode;
import com.norvanix.media.codec.Codecs;
import com.norvanix.media.codec.video.AudioCodecSetting;
import com.norvanix.media.distributor3.VideoDistributor;
import com.norvanix.media.image.BasePictureCache;
import com.norvanix.media.rtp.RtpVideoConfig;
import com.norvanix.media.session.MediaSession;
import com.norvanix.media.session.SessionFactory;
import com.norvanix.media.session.VideoSession;
import com.norvanix.media.test.mock.MockMediaClient;
import com.norvanix.media.transcoder.DecoderResult;
import com.norvanix.media.transcoder.DecoderVideoResolution;
import com.norvanix.sdk.client.StreamingMediaClient;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.Server;
import com.norvanix.sip.SipUserAgent;
import com.norvanix.directpublish.test.WaitHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Checks that every {@link com.norvanix.media.transcoder.DecoderResult} passed through a
 * {@link VideoDistributor} gets its reference counter back to zero.
 */
public class DecoderLeakTest {
    /**
     * Number of frames pushed to the distributor; also used as the distributor queue size
     */
    public static final int FRAME_COUNT = 600;

    @BeforeClass
    public static void setUp() throws IOException {

        // Starts the server in this JVM, with no arguments, before the settings below are changed.
        Server.main(new String[0]);

        // A queue of FRAME_COUNT entries lets all 600 frames be queued at once.
        Settings.STREAMING_DISTRIBUTOR_QUEUE_SIZE.setValue(FRAME_COUNT);
    }

    @Test
    public void testDecoderReferenceLeak() throws Exception {
        // The same id is used for the client, codecs, session and distributor.
        String sessionId = "CLIENT_ID";

        MockMediaClient mediaClient = new MockMediaClient(sessionId);
        Codecs codecs = Codecs.create(sessionId, true, CodecMode.STREAMING);
        StreamingMediaClient streamingMediaClient = new StreamingMediaClient(mediaClient, false, true);

        MediaSession session = SessionFactory.createInitializedSession(sessionId,
                streamingMediaClient, "WebRTC", false, false, new SipUserAgent(), codecs, null);
        // The session needs the client to be built first, so the back-link from client to session
        // is set afterwards.
        streamingMediaClient.setMediaSession(session);

        AudioCodecSetting[] audios = new AudioCodecSetting[] {
            new AudioCodecSetting()
        };

        VideoSession videoSession = new VideoSession(session, 1, false, false, codecs, -1);
        RtpVideoConfig config = new RtpVideoConfig(Arrays.asList(audios), videoSession);
        config.setFps(60);

        VideoDistributor streamDistributor = new VideoDistributor(sessionId, mediaClient, true, config, false);

        // A 640x480 base picture serves as the template; each frame below is a clone of it.
        DecoderResult pulledResult = BasePictureCache.getInstance().getBaseCopy(new DecoderVideoResolution(640, 480));

        List<DecoderResult> results = new ArrayList<>(FRAME_COUNT);
        long mediaTime = 33L;
        streamDistributor.start();


        for (int i = 0; i < FRAME_COUNT; i++) {
            // The test takes one reference on each clone and never releases it, so the final sum
            // is zero only if the distributor releases each one.
            DecoderResult result = pulledResult.clone();
            result.incrementRef();
            // Sync times go up in 33 ms steps: frame 0 gets 33 and frame 599 gets 19800.
            result.setSyncTime(mediaTime);

            mediaTime += 33L;
            results.add(result);

            // Each frame is handed to the distributor through checkAlignment.
            streamDistributor.checkAlignment(result);
        }

        // Waits up to 6000 ms for the distributor's counter to reach zero before stopping it.
        WaitHelper.waitForCounterZero(streamDistributor, 6000L);
        streamDistributor.stop();
        //Waiting bigger than DISTRIBUTOR_QUEUE_MAX_WAITING_TIME is important for this test
        Thread.sleep(Settings.STREAMING_DISTRIBUTOR_QUEUE_MAX_WAITING_TIME.getValue() + 10);

        // One frame left unreleased makes the sum at least 1 and fails this check.
        Assert.assertEquals("Leak DecoderResult reference counter", 0L,
            results.stream().mapToInt(DecoderResult::getReferenceCount).sum());
    }
}
