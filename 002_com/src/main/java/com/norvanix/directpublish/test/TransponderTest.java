/*
 * Publishes a stream, starts an RTMP transponder for its media session, and checks that the
 * transponded copy appears under a prefixed name and plays.
 */
package com.norvanix.directpublish.test;

import com.norvanix.media.session.SessionManager;
import com.norvanix.media.transponder.TransponderManager;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.Server;
import com.norvanix.server.commons.rmi.data.impl.StreamStatus;
import com.norvanix.server.commons.rmi.data.impl.TransponderStartup;

import java.io.IOException;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class TransponderTest {

    @BeforeClass
    public static void startServer() throws IOException {
        Server.main(new String[0]);
    }

    @Test
    public void testTranspondStream() throws Exception {
        String origin = "original";
        DirectPublisher publisher = new DirectPublisher(origin);
        publisher.waitForStatus(TestTimeouts.SHORT_TIMEOUT_MS);
        // Stops with a clear message if the source never reached PUBLISHING, because the
        // transponder setup below needs its media session id.
        Assert.assertTrue("Can't start original stream", publisher.getStatus().equals(StreamStatus.PUBLISHING));

        // The expected name is the configured prefix followed by the origin name; for example, a
        // prefix "rtmp_" gives "rtmp_original".
        String rtmpAlias = Settings.RTMP_TRANSPONDER_STREAM_NAME_PREFIX.getValue() + origin;
        TransponderStartup startup = new TransponderStartup();
        startup.setMediaSessionId(SessionManager.getInstance().findPublishedByStreamName(origin).getId());
        startup.setRtmpUrl("rtmp://127.0.0.1:1935/");
        startup.setStreamName(origin);
        TransponderManager.getInstance().start(startup);

        // Waits up to 6000 ms for the copy to be listed before its session id is looked up on the
        // next line.
        Assert.assertTrue(WaitHelper.waitForStreamPresent(rtmpAlias, 6000));
        Assert.assertTrue(WaitHelper.waitForMediaPlaying(SessionManager.getInstance().findPublishedByStreamName(rtmpAlias).getId(), 6000));

    }

}
