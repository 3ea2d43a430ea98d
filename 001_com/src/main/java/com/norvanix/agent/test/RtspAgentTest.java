/*
 * Tests the RTSP REST controller against a server started once per class with its RTSP port set to
 * 2554, the port used in every URI here. Before each test, setUp publishes test_stream, starts an
 * RTSP agent named test_rtsp that pulls it back over RTSP, and waits for its stream. tearDown
 * stops the publisher, shuts the agent down if it is still registered, and waits for its published
 * session to disappear, so the next test can reuse the same names. Tests that shut the agent down
 * themselves also wait for session removal before arming the expected exception.
 */
package com.norvanix.agent.test;

import com.norvanix.agent.support.util.OpenStreamCallback;
import com.norvanix.agent.support.util.StreamPublisher;
import com.norvanix.agent.support.util.WaitUtils;
import com.norvanix.media.session.MediaSession;
import com.norvanix.media.session.SessionManager;
import com.norvanix.rest.server.exception.ConflictException;
import com.norvanix.rest.server.exception.NotFoundException;
import com.norvanix.rest.server.rest_v2.RestRtspController;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.Server;
import com.norvanix.server.commons.rmi.data.impl.AgentFilter;
import com.norvanix.server.commons.rmi.data.impl.RtspAgentFilter;
import com.norvanix.server.remote.AgentFactory;
import com.norvanix.server.remote.rtsp.RtspAgent;
import com.norvanix.server.remote.rtsp.RtspAgentManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExpectedException;

public class RtspAgentTest {
    private StreamPublisher streamPublisher;

    private String streamName = "test_stream";
    private String rtspAgentName = "test_rtsp";

    /**
     * The host and port must match the RTSP_PORT value set in startServer, and the path is the
     * name setUp publishes.
     */
    private String rtspUri = "rtsp://localhost:2554/"+streamName;
    private String notFoundMessage = "NOT FOUND";

    private String otherStreamName = "stream";
    private String rtspBaseUri = "rtsp://localhost:2554/";

    private RestRtspController rtspController = new RestRtspController();

    @Rule
    public ExpectedException expectedException = ExpectedException.none();

    @BeforeClass
    public static void startServer() throws IOException {
        // Set before Server.main so the server opens its RTSP listener on this port.
        Settings.RTSP_PORT.setValue(2554);
        Server.main(new String[]{});
    }

    @Before
    public void setUp() throws Exception {
        streamPublisher = new StreamPublisher(streamName);
        streamPublisher.publish(6000L);

        OpenStreamCallback openStreamCallback = new OpenStreamCallback();
        AgentFilter agentFilter = new AgentFilter(rtspAgentName, streamName, rtspUri);
        // The agent name doubles as the published stream name that waitForStream and the session
        // lookups search for.
        AgentFactory.startPlay(agentFilter, openStreamCallback, null, "");

        // Waits up to 6000 ms for the agent's stream to become available.
        WaitUtils.waitForStream(rtspAgentName, 6000L);
    }

    @After
    public void tearDown() throws Exception {
        if (streamPublisher != null) {
            streamPublisher.stop();
        }
        // Returns null when the test has already terminated or shut down the agent, and that case
        // is skipped.
        RtspAgent agent = RtspAgentManager.getInstance().findFirstByUri(rtspUri);
        if (agent != null){
            agent.shutdown();
            // The session is looked up by agent name; waiting for its removal keeps the next setUp
            // from finding a stale session under the same name.
            MediaSession session = SessionManager.getInstance().findPublishedByStreamName(rtspAgentName);
            if (session != null) {
                WaitUtils.waitForSessionRemoval(session.getId(), 6000L);
            }
        }
    }

    @Test
    public void testFind() throws InterruptedException {
        Map filter = new HashMap();
        filter.put("uri", rtspUri);

        // JUnit Assert takes the expected value first.
        Assert.assertEquals(1, rtspController.find(filter).size());

        // The agent is shut down directly, and the session wait below ensures find no longer sees
        // it.
        RtspAgentManager.getInstance().findFirstByUri(rtspUri).shutdown();

        MediaSession session = SessionManager.getInstance().findPublishedByStreamName(rtspAgentName);

        if (session != null){
            WaitUtils.waitForSessionRemoval(session.getId(), 6000L);
        }

        expectedException.expect(NotFoundException.class);
        expectedException.expectMessage(notFoundMessage);
        rtspController.find(filter);
    }

    @Test
    public void testFindAll() throws InterruptedException {

        List<RtspAgentFilter> result = rtspController.findAll();

        Assert.assertEquals(1, result.size());
        Assert.assertEquals(rtspUri, result.get(0).getUri());

        RtspAgentManager.getInstance().findFirstByUri(rtspUri).shutdown();

        MediaSession session = SessionManager.getInstance().findPublishedByStreamName(rtspAgentName);

        if (session != null){
            WaitUtils.waitForSessionRemoval(session.getId(), 6000L);
        }

        expectedException.expect(NotFoundException.class);
        expectedException.expectMessage(notFoundMessage);
        rtspController.findAll();
    }

    @Test
    public void testTerminate() {
        Map filter = new HashMap();
        filter.put("uri", rtspUri);

        rtspController.terminate(filter);

        // Asserted with no wait, so the test needs terminate to unregister the agent before it
        // returns.
        Assert.assertNull(RtspAgentManager.getInstance().findFirstByUri(rtspUri));

        expectedException.expect(NotFoundException.class);
        expectedException.expectMessage(notFoundMessage);
        rtspController.terminate(filter);
    }

    @Test
    public void testStartup() throws InterruptedException {
        // This local variable shadows the field, so tearDown does not stop this publisher; it is
        // stopped at the end of the test.
        StreamPublisher streamPublisher = new StreamPublisher(otherStreamName);
        streamPublisher.publish(6000L);

        Map filter = new HashMap();
        filter.put("uri", rtspBaseUri + otherStreamName);

        rtspController.startup(filter);

        RtspAgent agent = RtspAgentManager.getInstance().findFirstByUri(rtspBaseUri + otherStreamName);
        Assert.assertNotNull(agent);

        streamPublisher.stop();

        agent.shutdown();

        // Waits up to 2000 ms for the second agent's URI to be unregistered.
        WaitUtils.waitForUriRemoval(rtspBaseUri + otherStreamName, 2000L);

        filter.put("uri", rtspUri);

        expectedException.expect(ConflictException.class);
        // The agent from setUp still holds rtspUri, so starting it again must conflict with a
        // message built from that URI.
        expectedException.expectMessage("RtspAgent " + rtspUri + " already exist");
        rtspController.startup(filter);
    }
}
