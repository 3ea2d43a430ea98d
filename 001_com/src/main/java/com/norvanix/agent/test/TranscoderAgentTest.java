/*
 * Tests the transcoder REST controller's pull, find, findAll and terminate calls. Each test checks
 * results through the transcoder agent manager and ends with the exception that a repeated call,
 * or a call with no agents, must raise. The class is marked @Ignore, so JUnit runs none of its
 * tests. Before each test, every transcoder agent is shut down and the previous publisher is
 * replaced by a fresh one. Agents use one uri, the same stream names and a 320x240, 30 fps
 * encoder, and are started either through the controller or directly through the agent factory.
 */
package com.norvanix.agent.test;

import com.norvanix.agent.support.util.StreamPublisher;
import com.norvanix.agent.support.util.WaitUtils;
import com.norvanix.media.NativeResourceMonitor;
import com.norvanix.rest.server.exception.ConflictException;
import com.norvanix.rest.server.exception.NotFoundException;
import com.norvanix.rest.server.rest_v2.RestTranscoderController;
import com.norvanix.server.Server;
import com.norvanix.server.commons.rmi.data.impl.AgentFilter;
import com.norvanix.server.commons.rmi.data.impl.TranscoderAgentFilter;
import com.norvanix.server.commons.rmi.data.impl.TranscoderEncoderConfig;
import com.norvanix.server.remote.Agent;
import com.norvanix.server.remote.AgentListener;
import com.norvanix.server.remote.AgentFactory;
import com.norvanix.server.remote.transcoder.TranscoderAgent;
import com.norvanix.server.remote.transcoder.TranscoderAgentManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Ignore;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExpectedException;

@Ignore
public class TranscoderAgentTest {
    private RestTranscoderController transcoderController = new RestTranscoderController();
    /**
     * Static because JUnit creates a new instance per test; this lets the next setUp reach and
     * stop the publisher from the previous test.
     */
    private static StreamPublisher streamPublisher;

    private String transcoderUri = "transcoder://tcode1";
    private String remoteStreamName = "streamName";
    private String localStreamName = "localStream";

    private String notFoundMessage = "NOT FOUND";
    private String agentNotFoundMessage = "Agent not found";
    private String agentExistsMessage = "Agent already exists";

    private Integer width = 320;
    private Integer height = 240;
    private Integer fps = 30;

    /**
     * Matched as substrings of the native resource descriptions after a pull; the trailing comma
     * is part of each pattern.
     */
    private String nativeEncoderSpec = "NENC:H264/FFMPEG,";
    private String ffDecoderSpec = "FFDecoderNative:H264/FFMPEG,";

    @Rule
    public ExpectedException expectedException = ExpectedException.none();

    @BeforeClass
    public static void startServer() throws IOException {
        Server.main(new String[]{});
    }

    @Before
    public void setUp() throws Exception {
        stopAllAgents();
        // Null before the first test runs.
        if (streamPublisher != null) {
            streamPublisher.stop();
        }
        streamPublisher = new StreamPublisher(remoteStreamName);
        streamPublisher.publish(6000L);
    }

    @Test
    public void testPullTranscoder() throws IOException, InterruptedException {
        TranscoderAgentFilter agentFilter = new TranscoderAgentFilter();
        agentFilter.setUri(transcoderUri);
        agentFilter.setLocalStreamName(localStreamName);
        agentFilter.setRemoteStreamName(remoteStreamName);

        TranscoderEncoderConfig encoderConfig = new TranscoderEncoderConfig();
        encoderConfig.setWidth(width);
        encoderConfig.setHeight(height);
        encoderConfig.setFps(fps);

        agentFilter.setEncoder(encoderConfig);

        ObjectMapper objectMapper = new ObjectMapper();
        // Serializes the filter to JSON and reads it back as a Map, giving the controller the same
        // untyped form a REST request would carry, with the encoder settings as a nested map.
        Map agentParams = objectMapper.readValue(objectMapper.writeValueAsString(agentFilter), Map.class);

        transcoderController.pull(agentParams);

        // The waits' boolean results are asserted, so a timeout of 6000 ms fails the test.
        Assert.assertTrue(WaitUtils.waitForContent(ffDecoderSpec, 10, 6000L));
        Assert.assertTrue(WaitUtils.waitForContent(nativeEncoderSpec, 10, 6000L));

        // Joins the resource descriptions one per line so the contains checks below can search
        // them.
        String cacheDump = "";
        for (String name : NativeResourceMonitor.getInstance().describeResources()) {
            cacheDump += name + "\n";
        }

        // Exactly one transcoder is expected after the pull.
        List<TranscoderAgent> agents = TranscoderAgentManager.getInstance().findAgents(null);

        Assert.assertEquals(1, agents.size());
        Assert.assertEquals(transcoderUri, agents.get(0).createFilter().getUri());
        Assert.assertEquals(localStreamName, agents.get(0).createFilter().getLocalStreamName());
        Assert.assertEquals(remoteStreamName, agents.get(0).createFilter().getRemoteStreamName());
        Assert.assertTrue(cacheDump.contains(nativeEncoderSpec));
        Assert.assertTrue(cacheDump.contains(ffDecoderSpec));

        // Pulling again with the same parameters must be rejected as a conflict.
        expectedException.expect(ConflictException.class);
        expectedException.expectMessage(agentExistsMessage);
        transcoderController.pull(agentParams);
    }

    @Test
    public void testFindAll() throws Exception {
        startTranscoderAgent();

        // The agent was started through the factory, not the controller, so only the controller's
        // read path is tested here.
        List<AgentFilter> agents = transcoderController.findAll();

        Assert.assertEquals(1, agents.size());
        Assert.assertEquals(transcoderUri, agents.get(0).getUri());
        Assert.assertEquals(localStreamName, agents.get(0).getLocalStreamName());

        // With no agents left, findAll is expected to throw NotFoundException rather than return
        // an empty list.
        stopAllAgents();

        expectedException.expect(NotFoundException.class);
        expectedException.expectMessage(notFoundMessage);
        transcoderController.findAll();
    }

    @Test
    public void testFindWithFilter() throws Exception {
        startTranscoderAgent();

        // All three criteria match the agent that startTranscoderAgent created, so exactly one
        // result is expected.
        Map filter = new HashMap();
        filter.put("uri", transcoderUri);
        filter.put("remoteStreamName", remoteStreamName);
        filter.put("localStreamName", localStreamName);

        List<AgentFilter> agents = transcoderController.find(filter);

        Assert.assertEquals(1, agents.size());
        Assert.assertEquals(transcoderUri, agents.get(0).getUri());
        Assert.assertEquals(localStreamName, agents.get(0).getLocalStreamName());
        Assert.assertEquals(remoteStreamName, agents.get(0).getRemoteStreamName());

        stopAllAgents();

        expectedException.expect(NotFoundException.class);
        expectedException.expectMessage(notFoundMessage);
        transcoderController.find(filter);
    }

    @Test
    public void testTerminate() throws Exception {
        startTranscoderAgent();

        Map agentParams = new HashMap();
        agentParams.put("uri", transcoderUri);

        transcoderController.terminate(agentParams);

        expectedException.expect(NotFoundException.class);
        expectedException.expectMessage(agentNotFoundMessage);
        // The second terminate for the same uri must report that the agent is gone.
        transcoderController.terminate(agentParams);
    }

    /**
     * Builds a filter and encoder config identical to testPullTranscoder's and plays it through
     * the factory, starting playback once the agent reports it is ready. It returns without
     * waiting for the agent to register.
     */
    private void startTranscoderAgent() throws Exception {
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

        TranscoderAgentFilter agentFilter = new TranscoderAgentFilter();
        agentFilter.setUri(transcoderUri);
        agentFilter.setLocalStreamName(localStreamName);
        agentFilter.setRemoteStreamName(remoteStreamName);

        TranscoderEncoderConfig encoderConfig = new TranscoderEncoderConfig();
        encoderConfig.setWidth(width);
        encoderConfig.setHeight(height);
        encoderConfig.setFps(fps);

        agentFilter.setEncoder(encoderConfig);

        AgentFactory.play(agentFilter, agentCallbacks);
    }

    /**
     * Calls shutdown on every transcoder agent the manager lists; unlike the other agent tests, it
     * does not wait for removal.
     */
    private void stopAllAgents() {
        for (TranscoderAgent agent : TranscoderAgentManager.getInstance().getAgents()){
            agent.shutdown();
        }
    }
}
