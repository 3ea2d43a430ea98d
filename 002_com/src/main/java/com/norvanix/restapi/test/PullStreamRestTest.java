/*
 * Tests the REST pull-stream controller, whose pull and push create WebRTC agents that link a
 * local stream name to a remote stream at agentUri. Each test first shuts down existing agents and
 * starts a DirectPublisher for remoteStreamName. It then creates an agent through the controller
 * or directly through AgentFactory, and checks WebRTCAgentStorage. Each test ends by repeating an
 * operation that must fail with ConflictException or NotFoundException through the
 * ExpectedException rule.
 */
package com.norvanix.restapi.test;

import com.norvanix.directpublish.test.DirectPublisher;
import com.norvanix.rest.server.exception.ConflictException;
import com.norvanix.rest.server.exception.NotFoundException;
import com.norvanix.rest.server.rest_v2.RestPullStreamController;
import com.norvanix.server.Server;
import com.norvanix.server.commons.rmi.data.impl.AgentFilter;
import com.norvanix.server.remote.Agent;
import com.norvanix.server.remote.AgentFactory;
import com.norvanix.server.remote.AgentListener;
import com.norvanix.server.remote.webrtc.WebRTCAgentStorage;
import com.norvanix.server.remote.webrtc.WebRTCAgent;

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

public class PullStreamRestTest {

    private final RestPullStreamController pullStreamController = new RestPullStreamController();
    private final String localStreamName = "testStream";
    private final String remoteStreamName = "test_2";
    /**
     * Points at the local host; stored agents match this URI with /websocket appended, as the
     * assertions below show.
     */
    private final String agentUri = "ws://127.0.0.1:8443";
    private final String notFoundMessage = "NOT FOUND";
    private final String agentExistsMessage = "Agent already exists";
    private final String agentNotFoundMessage = "Agent not found";
    /**
     * Publishes remoteStreamName so agents have a remote stream to reach; assigned in setUp.
     */
    private DirectPublisher agent;

    @Rule
    public ExpectedException expectedException = ExpectedException.none();

    @BeforeClass
    public static void startServer() throws IOException {
        Server.main(new String[]{});
    }

    @Before
    public void setUp() throws InterruptedException {
        // JUnit 4 makes a new instance for each test, so agent is still null here and this call
        // only shuts down agents left in storage.
        stopAllAgents();
        agent = new DirectPublisher(remoteStreamName);
        agent.waitForStatus(6000);
    }

    @Test
    public void testPull() {
        Map<String, String> params1 = new HashMap<String, String>();
        params1.put("uri", agentUri);
        params1.put("localStreamName", localStreamName);
        params1.put("remoteStreamName", remoteStreamName);
        pullStreamController.pull(params1);
        // Called with a null filter and expected to yield the single agent just created.
        List<WebRTCAgent> webRtcAgents = WebRTCAgentStorage.getInstance().findAgents(null);
        Assert.assertEquals(1, webRtcAgents.size());
        Assert.assertTrue(webRtcAgents.get(0).matchesByUri(agentUri + "/websocket"));
        expectedException.expect(ConflictException.class);
        expectedException.expectMessage(agentExistsMessage);
        // Same uri and stream names as the first pull, so the controller reports that the agent
        // already exists.
        pullStreamController.pull(params1);
    }

    @Test
    public void testPush() {
        Map<String, String> params1 = new HashMap<String, String>();
        params1.put("uri", agentUri);
        params1.put("localStreamName", localStreamName);
        params1.put("remoteStreamName", remoteStreamName);
        // push takes the same parameters as pull and, per the assertions, also stores one agent
        // under the /websocket URI.
        pullStreamController.push(params1);
        List<WebRTCAgent> webRtcAgents = WebRTCAgentStorage.getInstance().findAgents(null);
        Assert.assertEquals(1, webRtcAgents.size());
        Assert.assertTrue(webRtcAgents.get(0).matchesByUri(agentUri + "/websocket"));
        expectedException.expect(ConflictException.class);
        expectedException.expectMessage(agentExistsMessage);
        pullStreamController.push(params1);
    }

    @Test
    public void testFindAll() throws Exception {
        startAgent();
        // Relies on startAgent having registered the agent by the time findAll runs.
        Assert.assertEquals(1, pullStreamController.findAll().size());
        Assert.assertEquals(localStreamName, pullStreamController.findAll().get(0).getLocalStreamName());
        // Stops the publisher and shuts down every agent, so findAll has nothing left to list.
        stopAllAgents();
        expectedException.expect(NotFoundException.class);
        expectedException.expectMessage(notFoundMessage);
        pullStreamController.findAll();
    }

    @Test
    public void testTerminate() throws Exception {
        startAgent();
        List<WebRTCAgent> webRtcAgents = WebRTCAgentStorage.getInstance().findAgents(null);
        Assert.assertEquals(1, webRtcAgents.size());
        Map<String, String> params = new HashMap<String, String>();
        // The stored URI form, with /websocket, identifies the agent to terminate.
        params.put("uri", agentUri + "/websocket");
        params.put("localStreamName", localStreamName);
        params.put("remoteStreamName", remoteStreamName);
        // Both media session ids are read from the filter of the only agent in storage.
        params.put("localMediaSessionId", webRtcAgents.get(0).toFilter().getLocalMediaSessionId());
        params.put("remoteMediaSessionId", webRtcAgents.get(0).toFilter().getLocalMediaSessionId());
        pullStreamController.terminate(params);
        Assert.assertEquals(0, WebRTCAgentStorage.getInstance().findAgents(null).size());
        expectedException.expect(NotFoundException.class);
        expectedException.expectMessage(agentNotFoundMessage);
        // The agent was removed above, so the same parameters now give Agent not found.
        pullStreamController.terminate(params);
    }

    /**
     * Creates an agent without going through the controller. The listener starts playback once the
     * agent is ready and ignores not-found, connection failure, play failure and shutdown, so such
     * failures show up only as later assertion failures.
     */
    private void startAgent() throws Exception {
        AgentFilter af = new AgentFilter();
        af.setUri(agentUri);
        af.setLocalStreamName(localStreamName);
        af.setRemoteStreamName(remoteStreamName);
        AgentFactory.play(af, new AgentListener() {
            @Override
            public void onReadyToPlay(Agent agent, String mediaSessionId) {
                agent.play();
            }
            @Override
            public void onNotFound(String mediaSessionId) {}
            @Override
            public void onConnectionFailed() {}
            @Override
            public void onPlayFailed(String mediaSessionId) {}
            @Override
            public void onShutdown() {}
        });
    }

    private void stopAllAgents() {
        if (agent != null) {
            agent.stopPublishing();
        }
        // Each stored agent is shut down; later lookups in the tests count on storage being empty
        // afterwards.
        java.util.Collection<WebRTCAgent> webRtcAgents = WebRTCAgentStorage.getInstance().getAgents();
        for (WebRTCAgent webRtcAgent : webRtcAgents) {
            webRtcAgent.shutdown();
        }
    }

}
