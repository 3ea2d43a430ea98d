package com.norvanix.agent.test;

import com.norvanix.agent.support.util.StreamPublisher;
import com.norvanix.agent.support.util.WaitUtils;
import com.norvanix.rest.server.exception.ConflictException;
import com.norvanix.rest.server.exception.NotFoundException;
import com.norvanix.rest.server.rest_v2.RestVODController;
import com.norvanix.server.commons.rmi.data.impl.AgentFilter;
import com.norvanix.server.remote.Agent;
import com.norvanix.server.remote.AgentListener;
import com.norvanix.server.remote.AgentFactory;
import com.norvanix.server.remote.vod.VodAgent;
import com.norvanix.server.remote.vod.VodAgentManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExpectedException;
import org.testng.Assert;

public class VodAgentTest {
    private RestVODController vodController = new RestVODController();
    private StreamPublisher streamPublisher;

    private final String vodUri = "vod-live://test.mp4";
    private final String streamName = "testStream";

    private final String notFoundMessage = "NOT FOUND";
    private final String agentExistsMessage = "Agent already exists";
    private final String agentNotFoundMessage = "Agent not found";
    /**
     * Embeds streamName verbatim, so this must change if streamName does.
     */
    private final String localStreamExistsMessage = "localStreamName 'testStream' already exist";

    @Rule
    public ExpectedException expectedException = ExpectedException.none();

    @Before
    public void setUp() throws InterruptedException {
        stopAllAgents();
    }

    @Test
    public void testPullVod() {
        Map agentParams = new HashMap();
        agentParams.put("uri", vodUri);
        agentParams.put("localStreamName", streamName);
        vodController.pull(agentParams);

        // Checks the pull through the manager rather than through the controller's return value.
        AgentFilter filter = new AgentFilter();
        filter.setUri(vodUri);
        filter.setLocalStreamName(streamName);
        List<VodAgent> agents = VodAgentManager.getInstance().findAgents(filter);
        Assert.assertEquals(agents.size(), 1);
        Assert.assertEquals(agents.get(0).toFilter().getUri(), vodUri);
        Assert.assertEquals(agents.get(0).toFilter().getLocalStreamName(), streamName);

        // Repeating the pull with the same local stream name must fail because that name is
        // already taken; this exception ends the test.
        expectedException.expect(ConflictException.class);
        expectedException.expectMessage(localStreamExistsMessage);
        vodController.pull(agentParams);

        agentParams.remove("localStreamName");

        expectedException.expect(ConflictException.class);
        expectedException.expectMessage(agentExistsMessage);
    }

    @Test
    public void testFindAll () throws Exception {
        startVodAgent();

        List vodAgents  = vodController.findAll();
        Assert.assertEquals(vodAgents.size(), 1);

        stopAllAgents();

        expectedException.expect(NotFoundException.class);
        expectedException.expectMessage(notFoundMessage);
        vodController.findAll();
    }

    @Test
    public void testFindWithSession() throws Exception {
        AgentFilter filter = startVodAgent();

        Map agentFilter = new HashMap();
        agentFilter.put("uri", vodUri);
        agentFilter.put("localStreamName", streamName);
        // The session id is read from the filter that startVodAgent passed to the factory, after
        // waiting for the agent.
        agentFilter.put("localMediaSessionId", filter.getLocalMediaSessionId());

        List<AgentFilter> vodAgents = vodController.find(agentFilter);
        Assert.assertEquals(vodAgents.size(), 1);
        Assert.assertEquals(vodAgents.get(0).getUri(), vodUri);
        Assert.assertEquals(vodAgents.get(0).getLocalStreamName(), streamName);

        stopAllAgents();

        expectedException.expect(NotFoundException.class);
        expectedException.expectMessage(notFoundMessage);
        vodController.findAll();
    }

    @Test
    public void testTerminate() throws Exception {
        AgentFilter filter = startVodAgent();
        Map agentFilter = new HashMap();
        agentFilter.put("uri", vodUri);
        agentFilter.put("localStreamName", streamName);
        agentFilter.put("localMediaSessionId", filter.getLocalMediaSessionId());

        // The session id is included along with the uri and local stream name, and the controller
        // receives all three.
        vodController.terminate(agentFilter);

        // waitForRemoval reports whether the agent disappeared within 6000 ms, and a false result
        // fails the test.
        boolean notified = WaitUtils.waitForRemoval(filter, 6000L);

        Assert.assertTrue(notified);

        expectedException.expect(NotFoundException.class);
        expectedException.expectMessage(agentNotFoundMessage);
        // The same parameters must now report that the agent is gone.
        vodController.terminate(agentFilter);
    }

    /**
     * Plays a plain AgentFilter through the factory, starting playback once the agent reports it
     * is ready. It then waits up to 6000 ms for registration, so callers can use the agent at
     * once.
     */
    private AgentFilter startVodAgent() throws Exception {
        AgentFilter filter = new AgentFilter();
        filter.setUri(vodUri);
        filter.setLocalStreamName(streamName);

        AgentListener agentCallbacks = new AgentListener() {
            @Override
            public void onReadyToPlay(Agent agent, String sdp) {
                agent.play();
            }

            @Override
            public void onNotFound(String message) {

            }

            @Override
            public void onConnectionFailed() {

            }

            @Override
            public void onPlayFailed(String message) {

            }

            @Override
            public void onShutdown() {

            }
        };

        AgentFactory.play(filter, agentCallbacks);
        WaitUtils.waitForAgent(filter, 6000L);
        return filter;
    }

    /**
     * Shuts down each VOD agent, then waits up to 3000 ms for all of them to be removed.
     */
    private void stopAllAgents() throws InterruptedException {
        for (VodAgent agent : VodAgentManager.getInstance().getAgents()) {
            agent.shutdown();
        }
        WaitUtils.waitForAllRemoved(3000L);
    }

}
