/*
 * Tests the mixer REST controller against a server started in-process once per class, checking
 * each call's effect through the agent registry and then the exception a repeated or invalid call
 * raises. Each test starts with an empty registry because setUp shuts down every mixer agent and
 * waits for their removal. Tests that need a live mixer create one with createMixerFilter and then
 * wait until it registers. StreamPublisher instances supply the streams a mixer takes in. Every
 * test arms ExpectedException and then makes one call that must throw, so that call has to stay
 * last.
 */
package com.norvanix.agent.test;

import com.norvanix.agent.support.util.StreamPublisher;
import com.norvanix.agent.support.util.WaitUtils;
import com.norvanix.rest.server.exception.ConflictException;
import com.norvanix.rest.server.exception.NotFoundException;
import com.norvanix.rest.server.rest_v2.RestMixerStreamController;
import com.norvanix.server.Server;
import com.norvanix.server.commons.rmi.data.impl.AgentFilter;
import com.norvanix.server.commons.rmi.data.impl.MixerAgentFilter;
import com.norvanix.server.remote.Agent;
import com.norvanix.server.remote.AgentListener;
import com.norvanix.server.remote.AgentFactory;
import com.norvanix.server.remote.agent.AgentRegistry;
import com.norvanix.server.remote.agent.MixerAgent;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExpectedException;
import org.testng.Assert;

public class MixerAgentTest {
    /**
     * JUnit 4 builds a new instance of the test class for each test method, so every test gets its
     * own controller, while the registry singleton is shared across tests.
     */
    private RestMixerStreamController mixerController = new RestMixerStreamController();

    /**
     * Used as the mixer's local stream name; the suffixes _1 and _2 form the remote stream names,
     * and only some of them are ever published.
     */
    private String streamName = "STREAM_NAME";
    private String mixerUri = "mixer://mixer_1";
    /**
     * No agent is ever started on this URI, so lookups by it must fail.
     */
    private String fakeMixerUri = "mixer://fake";

    /**
     * expectMessage matches by substring, so each of these only needs to appear somewhere in the
     * thrown exception's message.
     */
    private String notFoundMessage = "NOT FOUND";
    private String mixerNotFoundMessage = "Mixer not found";
    private String streamNotFoundMessage = "Stream not found";
    private String agentNotFoundMessage = "Agent not found";
    private String agentExistsMessage = "Agent already exists";
    private String storageErrorMessage = "Failed to get agent storage";

    /**
     * Reset to none for each test; a test arms it just before the one call that must fail.
     */
    @Rule
    public ExpectedException expectedException = ExpectedException.none();

    @BeforeClass
    public static void startServer() throws IOException {
        Server.main(new String[]{});
    }

    @Before
    public void setUp() throws InterruptedException {
        // Removes agents left over from an earlier test, because the registry outlives each test
        // instance.
        stopAllAgents();
    }

    @Test
    public void testPullExisting() {
        // The controller takes request parameters as an untyped map keyed by field names such as
        // "uri" and "localStreamName".
        Map agentParams = new HashMap();
        agentParams.put("uri", mixerUri);
        agentParams.put("localStreamName", streamName);
        mixerController.pull(agentParams);

        // Checks the result through the registry rather than through the controller's return
        // value.
        AgentFilter filter = new AgentFilter();
        filter.setUri(mixerUri);
        filter.setLocalStreamName(streamName);
        List<MixerAgent> agents = AgentRegistry.getInstance().findAgents(filter);
        // These are TestNG asserts, so the argument order is actual first, expected second.
        Assert.assertEquals(agents.size(), 1);
        Assert.assertEquals(agents.get(0).toFilter().getUri(), mixerUri);
        Assert.assertEquals(agents.get(0).toFilter().getLocalStreamName(), streamName);

        // A second pull with the same uri and local stream name must be rejected as a conflict.
        expectedException.expect(ConflictException.class);
        expectedException.expectMessage(agentExistsMessage);
        mixerController.pull(agentParams);
    }

    @Test
    public void testPullStorageError() {
        Map agentParams = new HashMap();
        // Only the scheme differs from mixerUri ("mxr" instead of "mixer"), and the pull is
        // expected to fail with the storage error message.
        agentParams.put("uri", "mxr://mixer_1");
        agentParams.put("localStreamName", streamName);

        expectedException.expect(ConflictException.class);
        expectedException.expectMessage(storageErrorMessage);
        mixerController.pull(agentParams);
    }

    @Test
    public void testAdd() throws Exception {
        AgentFilter filter = createMixerFilter();
        // Waits up to 6000 ms for the mixer started by createMixerFilter to register.
        WaitUtils.waitForAgent(filter, 6000L);

        StreamPublisher publisher = new StreamPublisher(streamName + "_1");
        publisher.publish(6000L);

        Map agentParams = new HashMap();
        agentParams.put("uri", mixerUri);
        // add names the incoming stream by remoteStreamName; no localStreamName is passed.
        agentParams.put("remoteStreamName", streamName + "_1");

        mixerController.add(agentParams);

        List<String> streams = AgentRegistry.getInstance()
                .findAgents(filter).get(0).getStreamNames();
        Assert.assertEquals(streams.size(), 1);
        Assert.assertEquals(streams.get(0), streamName + "_1");

        // Stream _2 is never published, so the add that follows must fail with "Stream not found".
        publisher.stop();

        agentParams.put("remoteStreamName", streamName + "_2");

        expectedException.expect(NotFoundException.class);
        expectedException.expectMessage(streamNotFoundMessage);
        mixerController.add(agentParams);
    }

    @Test
    public void testAddUnknownMixer() {
        Map agentParams = new HashMap();
        agentParams.put("uri", fakeMixerUri);
        agentParams.put("remoteStreamName", streamName + "_1");

        expectedException.expect(NotFoundException.class);
        expectedException.expectMessage(mixerNotFoundMessage);
        mixerController.add(agentParams);
    }

    @Test
    public void testRemove() throws Exception {
        AgentFilter filter = createMixerFilter();
        WaitUtils.waitForAgent(filter, 6000L);

        new StreamPublisher(streamName + "_1").publish(6000L);

        MixerAgent agent = AgentRegistry.getInstance().findAgents(filter).get(0);
        // Adds the stream directly on the agent, not through the controller, so only the
        // controller's remove is under test.
        agent.addStream(streamName + "_1", true, true);

        List<String> streams = agent.getStreamNames();
        Assert.assertEquals(streams.size(), 1);

        Map agentParams = new HashMap();
        agentParams.put("uri", mixerUri);
        agentParams.put("remoteStreamName", streamName + "_1");
        mixerController.remove(agentParams);

        Assert.assertEquals(streams.size(), 0);

        // Once every mixer is gone, the same remove must fail at the mixer lookup and never reach
        // the stream check.
        stopAllAgents();

        expectedException.expect(NotFoundException.class);
        expectedException.expectMessage(mixerNotFoundMessage);
        mixerController.remove(agentParams);

    }

    @Test
    public void testRemoveNotFound() throws Exception {
        AgentFilter filter = createMixerFilter();
        WaitUtils.waitForAgent(filter, 6000L);

        Map agentParams = new HashMap();
        // No remoteStreamName is given, and the test expects "Stream not found".
        agentParams.put("uri", mixerUri);

        expectedException.expect(NotFoundException.class);
        expectedException.expectMessage(streamNotFoundMessage);
        mixerController.remove(agentParams);
    }

    @Test
    public void testFindAll() throws Exception {
        WaitUtils.waitForAgent(createMixerFilter(), 6000L);
        // The only mixer is the one this test created, so exactly one entry is expected.
        List agents = mixerController.findAll();
        Assert.assertEquals(agents.size(), 1);

        // With an empty registry, findAll is expected to throw NotFoundException rather than
        // return an empty list.
        stopAllAgents();

        expectedException.expect(NotFoundException.class);
        expectedException.expectMessage(notFoundMessage);
        mixerController.findAll();
    }

    @Test
    public void testTerminate() throws Exception {
        AgentFilter filter = createMixerFilter();
        WaitUtils.waitForAgent(filter, 6000L);

        Map agentParams = new HashMap();
        agentParams.put("uri", mixerUri);

        mixerController.terminate(agentParams);

        // The agent's absence is asserted right away with no wait, so the test needs terminate to
        // unregister the agent before it returns.
        List<MixerAgent> agents = AgentRegistry.getInstance().findAgents(filter);
        Assert.assertEquals(agents.size(), 0);

        expectedException.expect(NotFoundException.class);
        expectedException.expectMessage(agentNotFoundMessage);
        mixerController.terminate(agentParams);
    }

    /**
     * Builds a MixerAgentFilter for mixerUri and streamName and asks the agent factory to play it.
     * The filter is returned without waiting, so callers pass it to WaitUtils.waitForAgent and to
     * registry lookups.
     */
    private AgentFilter createMixerFilter() throws Exception {
        AgentFilter filter = new MixerAgentFilter();
        filter.setUri(mixerUri);
        filter.setLocalStreamName(streamName);

        // Only onReadyToPlay does anything: it starts playback once the agent reports it is ready.
        // The other callbacks are empty, so a failed start shows up only as a wait that times out
        // or a failed assertion.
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
        return filter;
    }

    /**
     * Shuts down each registered mixer, then waits up to 6000 ms until the registry reports that
     * all of them are removed.
     */
    private void stopAllAgents() throws InterruptedException {
        for (MixerAgent agent : AgentRegistry.getInstance().getAgents()) {
            agent.shutdown();
        }
        WaitUtils.waitForAllRemoved(6000L);
    }
}
