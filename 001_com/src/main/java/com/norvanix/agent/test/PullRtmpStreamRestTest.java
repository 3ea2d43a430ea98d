/*
 * Exercises the REST controller that pulls RTMP streams into the server through agents, against a
 * server started once per class with Server.main. Before each test, setUp shuts down the RTMP
 * agents, removes and stops every transponder, publishes a fresh stream and starts a transponder
 * from its published session. Tests then pull by URI through the controller, or directly through
 * AgentFactory in startPull. They check the state through RtmpAgentManager and the controller,
 * then call the controller again with the ExpectedException rule armed for the error it must
 * raise.
 */
package com.norvanix.agent.test;

import com.norvanix.agent.support.util.StreamPublisher;
import com.norvanix.media.session.SessionManager;
import com.norvanix.media.transponder.MediaTransponder;
import com.norvanix.media.transponder.TransponderManager;
import com.norvanix.rest.server.exception.ConflictException;
import com.norvanix.rest.server.exception.NotFoundException;
import com.norvanix.rest.server.rest_v2.RestPullRtmpStreamController;
import com.norvanix.server.Server;
import com.norvanix.server.commons.rmi.data.impl.AgentFilter;
import com.norvanix.server.commons.rmi.data.impl.TransponderStartup;
import com.norvanix.server.remote.Agent;
import com.norvanix.server.remote.AgentListener;
import com.norvanix.server.remote.AgentFactory;
import com.norvanix.server.remote.rtmpagent.RtmpAgent;
import com.norvanix.server.remote.rtmpagent.RtmpAgentManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExpectedException;

public class PullRtmpStreamRestTest {

    private RestPullRtmpStreamController pullController = new RestPullRtmpStreamController();
    private StreamPublisher streamHelper;

    private String streamName = "testStream";
    private String rtmpUrl = "rtmp://127.0.0.1:1935/";
    private String agentExistsMessage = "Agent already exists";
    private String notFoundMessage = "NOT FOUND";

    @Rule
    public ExpectedException expectedException = ExpectedException.none();

    @BeforeClass
    public static void startServer() throws IOException {
        Server.main(new String[0]);
    }

    /**
     * Order matters: agents are shut down first, then each transponder is removed from the manager
     * by its media session id before being stopped, and only then is a stream published; the
     * startup config depends on findPublishedByStreamName finding that stream, since a null result
     * would fail on getId().
     */
    @Before
    public void setUp() throws Exception {
        stopAllAgents();
        for(MediaTransponder transponder : TransponderManager.getInstance().getTransponders()) {
            TransponderManager.getInstance().removeTransponder(transponder.getMediaSession().getId());
            transponder.stop(null);
        }
        if (streamHelper != null) {
            streamHelper.stop();
        }

        streamHelper = new StreamPublisher(streamName);
        streamHelper.publish(6000);

        TransponderStartup config = new TransponderStartup();
        config.setMediaSessionId(SessionManager.getInstance().findPublishedByStreamName(streamName).getId());
        config.setRtmpUrl(rtmpUrl);
        config.setStreamName(streamName);
        TransponderManager.getInstance().start(config);
    }

    @Test
    public void testPull() {
        Map<String, String> params = new HashMap<>();
        params.put("uri", rtmpUrl + streamName);

        // The first pull must succeed and leave exactly one agent matching the URI; the
        // expectation is armed only afterwards, so a failure here is a plain test failure.
        pullController.pull(params);
        List<RtmpAgent> rtmpAgents = RtmpAgentManager.getInstance().findAgents(null);

        Assert.assertEquals(1, rtmpAgents.size());
        Assert.assertTrue(rtmpAgents.get(0).matchesByUri(rtmpUrl + streamName));

        // expectMessage matches by substring, so pulling the same URI a second time only has to
        // raise a ConflictException whose message contains "Agent already exists".
        expectedException.expect(ConflictException.class);
        expectedException.expectMessage(agentExistsMessage);
        pullController.pull(params);
    }

    @Test
    public void testTerminate() throws Exception {
        startPull();

        Map<String, String> params = new HashMap<>();
        params.put("uri", rtmpUrl + streamName);

        // The first terminate removes the agent that startPull created; the same params then
        // address nothing, so the repeated call must raise NotFoundException.
        pullController.terminate(params);

        expectedException.expect(NotFoundException.class);
        pullController.terminate(params);
    }

    @Test
    public void testFindAll() throws Exception {
        startPull();

        List<AgentFilter> result = pullController.findAll();

        Assert.assertEquals(1, result.size());
        // Both fields equal the full URI because startPull copies the URI into the local stream
        // name.
        Assert.assertEquals(rtmpUrl + streamName, result.get(0).getUri());
        Assert.assertEquals(rtmpUrl + streamName, result.get(0).getLocalStreamName());

        // With every agent shut down, findAll throws NotFoundException containing "NOT FOUND"
        // rather than returning an empty list.
        stopAllAgents();
        expectedException.expect(NotFoundException.class);
        expectedException.expectMessage(notFoundMessage);
        pullController.findAll();
    }

    /**
     * Starts a pull without the REST layer so terminate and findAll have an agent to act on; the
     * listener only calls play once the agent is ready and ignores not-found, connection and play
     * failures.
     */
    private void startPull() throws Exception {
        AgentListener callbacks = new AgentListener() {
            @Override
            public void onReadyToPlay(Agent agent, String streamName) {
                agent.play();
            }

            @Override
            public void onNotFound(String streamName) {

            }

            @Override
            public void onConnectionFailed() {

            }

            @Override
            public void onPlayFailed(String streamName) {

            }

            @Override
            public void onShutdown() {

            }
        };

        AgentFilter filter = new AgentFilter();
        filter.setUri(rtmpUrl + streamName);
        filter.setLocalStreamName(filter.getUri());

        AgentFactory.play(filter, callbacks);
    }

    private void stopAllAgents() {
        for (RtmpAgent agent : RtmpAgentManager.getInstance().getAgents()) {
            agent.shutdown();
        }
    }
}
