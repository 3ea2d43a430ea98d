/*
 * Exercises direct publishing on an in-process server. One test publishes a stream and then stops
 * it. The other pulls a published stream under a new alias through AgentFactory.play, with
 * PlayListener reporting the outcome of the pull.
 */
package com.norvanix.directpublish.test;

import com.norvanix.media.session.SessionManager;
import com.norvanix.server.Server;
import com.norvanix.server.commons.rmi.data.impl.AgentFilter;
import com.norvanix.server.remote.AgentFactory;

import java.io.IOException;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class PublishPullTest {

    @BeforeClass
    public static void startServer() throws IOException {
        Server.main(new String[0]);
    }

    @Test
    public void testPublishStream() throws InterruptedException {
        DirectPublisher publisher = new DirectPublisher("test_stream");
        publisher.waitForStatus(TestTimeouts.SHORT_TIMEOUT_MS);
        // The boolean returned by stopPublishing is the only check in this test.
        Assert.assertTrue(publisher.stopPublishing());
    }

    @Test
    public void testPullStream() throws Exception {
        String src = "test";
        String alias = "pulled";
        DirectPublisher publisher = new DirectPublisher(src);
        publisher.waitForStatus(TestTimeouts.SHORT_TIMEOUT_MS);

        PlayListener listener = new PlayListener();
        AgentFactory.play(new AgentFilter(alias, src, "ws://127.0.0.1:8080/"), listener);

        // Blocks until the listener signals any outcome, or until the short timeout elapses, so a
        // notify that fires before wait() starts cannot hang the test.
        synchronized (listener) {
            listener.wait(TestTimeouts.SHORT_TIMEOUT_MS);
        }
        // If no callback fired before the wait timed out, failed is still false, so this assertion
        // passes; the later waits are what catch a pull that never arrived.
        System.out.println("Pulled " + !listener.isFailed());
        Assert.assertFalse(listener.isFailed());
        Assert.assertTrue("Publisher sent traffic", WaitHelper.isReceivingVideo(publisher.getMediaSessionId()));
        // The pulled stream is looked up by its alias, not its source name, and the lookup on the
        // next line depends on it being present.
        Assert.assertTrue(WaitHelper.waitForStreamPresent(alias, 6000));
        Assert.assertTrue("Agent received video", WaitHelper.waitForMediaPlaying(SessionManager.getInstance().findPublishedByStreamName(alias).getId(), TestTimeouts.SHORT_TIMEOUT_MS));

    }

    @AfterClass
    public static void stopServer() {
    }
}
