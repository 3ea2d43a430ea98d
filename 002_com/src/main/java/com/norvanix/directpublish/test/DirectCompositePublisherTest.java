/*
 * Ignored stress test that starts the server once, then runs five parallel workers, each doing ten
 * publish-then-pull cycles on its own stream names. Each cycle publishes a source stream with
 * DirectPublisher and starts a pull agent. Through WaitHelper it checks that video flows on both
 * sides and that the pulled stream appears under the target name, then stops the source. The three
 * tests differ only in the pull Profile and the video decoder fast-start setting.
 */
package com.norvanix.directpublish.test;

import com.norvanix.cdn.profile.Profile;
import com.norvanix.cdn.profile.VideoStreamProfile;
import com.norvanix.media.session.SessionManager;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.Server;
import com.norvanix.server.commons.rmi.data.impl.AgentFilter;
import com.norvanix.server.remote.AgentFactory;
import com.norvanix.concurrent.ExecutorFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Ignore;
import org.junit.Test;

@Ignore
public class DirectCompositePublisherTest {
    private static ExecutorService executor;

    @BeforeClass
    public static void setUpClass() throws IOException {
        // Server.main starts the server inside the test process before any test runs, and the
        // pulls connect to it on the local WebSocket URL.
        executor = ExecutorFactory.createExecutor("concurrent-access");
        Server.main(new String[]{});
    }

    @Test
    public void testPullFiveStreams() throws ExecutionException, InterruptedException, TimeoutException {
        Settings.STREAMING_VIDEO_DECODER_FAST_START.setValue(false);
        int streams = 5;
        int pullsPerStream = 10;
        List<CompletableFuture<Boolean>> futures = new ArrayList<>(streams);
        // Worker i uses prefixes test<i> and pulled<i>, so worker 2's fourth cycle publishes
        // test23 and pulls into pulled23; no name repeats across the 50 cycles.
        for (int i = 0; i < streams; i++) {
            futures.add(pullStreamsAsync("test" + i, "pulled" + i, pullsPerStream, null));
        }
        // Each future gets its own 30-second wait, in order, so the total wait can exceed 30
        // seconds; a failed worker surfaces here as an ExecutionException.
        for (CompletableFuture<Boolean> future : futures) {
            future.get(30000L, TimeUnit.MILLISECONDS);
        }
    }

    @Test
    public void testPullWithVideoProfile() throws ExecutionException, InterruptedException, TimeoutException {
        Settings.STREAMING_VIDEO_DECODER_FAST_START.setValue(true);
        int streams = 5;
        int pullsPerStream = 10;
        VideoStreamProfile spl = new VideoStreamProfile();
        spl.setHeight(960);
        Profile p = new Profile();
        p.setVideo(spl);
        List<CompletableFuture<Boolean>> futures = new ArrayList<>(streams);
        for (int i = 0; i < streams; i++) {
            futures.add(pullStreamsAsync("test" + i, "pulled" + i, pullsPerStream, p));
        }
        for (CompletableFuture<Boolean> future : futures) {
            future.get(30000L, TimeUnit.MILLISECONDS);
        }
        // Puts the fast-start setting back to false, the value testPullFiveStreams uses.
        Settings.STREAMING_VIDEO_DECODER_FAST_START.setValue(false);
    }

    @Test
    public void testPullWithVideoProfile60Fps() throws ExecutionException, InterruptedException, TimeoutException {
        Settings.STREAMING_VIDEO_DECODER_FAST_START.setValue(true);
        int streams = 5;
        int pullsPerStream = 10;
        VideoStreamProfile spl = new VideoStreamProfile();
        spl.setHeight(960);
        spl.setFps(60);
        Profile p = new Profile();
        p.setVideo(spl);
        List<CompletableFuture<Boolean>> futures = new ArrayList<>(streams);
        for (int i = 0; i < streams; i++) {
            futures.add(pullStreamsAsync("test" + i, "pulled" + i, pullsPerStream, p));
        }
        for (CompletableFuture<Boolean> future : futures) {
            future.get(30000L, TimeUnit.MILLISECONDS);
        }
        Settings.STREAMING_VIDEO_DECODER_FAST_START.setValue(false);
    }

    /**
     * The future completes with true after all pulls succeed in sequence. Otherwise it completes
     * exceptionally with the first exception, and the remaining pulls are skipped. A null Profile
     * is passed straight to startPlay.
     */
    private CompletableFuture<Boolean> pullStreamsAsync(String sourcePrefix, String targetPrefix, int pullsPerStream, Profile p) {
        CompletableFuture<Boolean> f = new CompletableFuture<>();
        executor.submit(() -> {
            try {
                for (int i = 0; i < pullsPerStream; i++) {
                    publishAndPull(sourcePrefix + i, targetPrefix + i, p);
                }
                f.complete(true);
            } catch (Exception e) {
                e.printStackTrace();
                f.completeExceptionally(e);
            }
        });
        return f;
    }

    /**
     * Assertions run in order: the listener reported no failure; the source session already has a
     * video frame, checked once without waiting; the target stream appears within six seconds; and
     * its session is playing within six seconds. The findPublishedByStreamName lookup runs only
     * after the presence assertion has passed.
     */
    private void publishAndPull(String sourceName, String targetName, Profile p) throws Exception {
        DirectPublisher originPublisher = new DirectPublisher(sourceName);
        originPublisher.waitForStatus(6000L);
        PlayListener listener = new PlayListener();
        AgentFactory.startPlay(new AgentFilter(targetName, sourceName, "ws://127.0.0.1:8080/"),listener, p, "");
        // Blocks until the listener calls notify, or until the short timeout elapses, so a
        // notification sent before wait starts cannot hang the test.
        synchronized (listener) {
            listener.wait(TestTimeouts.SHORT_TIMEOUT_MS);
        }
        System.out.println("Pulled " + !listener.isFailed());
        Assert.assertFalse(listener.isFailed());
        Assert.assertTrue("Publisher sent traffic", WaitHelper.isReceivingVideo(originPublisher.getMediaSessionId()));
        Assert.assertTrue(WaitHelper.waitForStreamPresent(targetName, 6000L));
        Assert.assertTrue("Agent received video", WaitHelper.waitForMediaPlaying(SessionManager.getInstance().findPublishedByStreamName(targetName).getId(), 6000L));
        Thread.sleep(200);
        originPublisher.stopPublishing();
    }


    @AfterClass
    public static void tearDownClass() {
    }

}
