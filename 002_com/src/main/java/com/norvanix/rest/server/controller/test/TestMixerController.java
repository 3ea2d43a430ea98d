/*
 * Exposes REST endpoints that start and stop a repeating mixer load test on the node. `start`
 * turns the request parameters into a `TestMixerConfig` and schedules a timer task. At every
 * interval that task tears down the test mixers and builds them again: each mixer is pulled as a
 * local stream and then fed a slice of the configured feeding streams. The static
 * `CURRENT_TEST_MIXER_CONFIG` records the running test, so `start` is refused while it is set and
 * `stop` is refused while it is null.
 */
package com.norvanix.rest.server.controller.test;

import com.norvanix.rest.server.NodeApi;
import com.norvanix.rest.server.RestMapping;
import com.norvanix.server.Server;
import com.norvanix.server.commons.rmi.data.impl.AgentFilter;
import com.norvanix.server.commons.rmi.data.impl.MixerAgentFilter;
import com.norvanix.server.commons.rmi.operations.exception.AgentNotFoundException;
import com.norvanix.server.commons.rmi.operations.exception.MixerConflictException;
import com.norvanix.server.commons.rmi.operations.exception.PullAgentStartupException;
import com.norvanix.server.commons.rmi.operations.exception.StreamNotFoundException;
import com.norvanix.server.commons.rmi.operations.exception.UrlConflictException;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RestMapping(value = "/rest-api/mixer/test")
public class TestMixerController {

    private static Logger log = LoggerFactory.getLogger(TestMixerController.class);
    private static ObjectMapper objectMapper = new ObjectMapper();

    static {
        objectMapper.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
    }

    private final NodeApi nodeApi;
    private Timer testTimer;
    /**
     * Null means no test is running; `start` sets it only after the timer is scheduled, and `stop`
     * clears it only after the mixers are stopped.
     */
    private static TestMixerConfig CURRENT_TEST_MIXER_CONFIG;

    public TestMixerController() {
        this.nodeApi = Server.getNodeApi();
    }

    /**
     * Index i gives the local stream name "mixer0", "mixer1" and so on; `stopTest` rebuilds the
     * same name to reach the agent that `startTest` pulled.
     */
    private static String getLocalStreamName(int i) {
        return "mixer" + i;
    }

    private static String getNewMixerUri(int i) {
        return "mixer://mixer" + i;
    }

    /**
     * Returns a config with the defaults (three feeding streams, 3 mixers, 1 stream per mixer, 60
     * seconds) so a client can see which parameters `/start` accepts.
     */
    @RestMapping("/get_start_example")
    public synchronized TestMixerConfig getExampleOfStart(Map<String, String> params) throws UrlConflictException, PullAgentStartupException, AgentNotFoundException, StreamNotFoundException {
        return new TestMixerConfig();
    }

    @RestMapping("/start")
    public synchronized void start(Map<String, String> params) throws UrlConflictException, PullAgentStartupException, AgentNotFoundException, StreamNotFoundException {
        if (CURRENT_TEST_MIXER_CONFIG != null) {
            throw new IllegalArgumentException("Test mixer already started. " + CURRENT_TEST_MIXER_CONFIG);
        }
        // Jackson maps each parameter key onto the matching setter and coerces string values such
        // as "5" to Integer; keys that are absent keep the field defaults.
        TestMixerConfig testMixerConfig = objectMapper.convertValue(params, TestMixerConfig.class);
        // Cancels any timer left over so that two tasks never rebuild the same mixers at once.
        if (testTimer != null) {
            testTimer.cancel();
            testTimer = null;
        }
        testTimer = new Timer("Norvanix-Mixer-Test-Timer");
        // The first run starts with no delay. Each run stops before it starts, so the mixers are
        // recreated from scratch every period. Throwables are caught because an exception escaping
        // a TimerTask would end the Timer thread and stop all later runs.
        testTimer.scheduleAtFixedRate(new TimerTask() {
            final TestMixerConfig res = testMixerConfig;
            @Override
            public void run() {
                try {
                    stopTest(res);
                    startTest(res);
                } catch (Throwable e) {
                    log.error(e.getMessage(), e);
                }
            }
        }, 0, testMixerConfig.getIntervalInSeconds() * 1000);
        CURRENT_TEST_MIXER_CONFIG = testMixerConfig;
    }

    /**
     * Mixer i is fed the stream indices streamsInMixer*i through streamsInMixer*i + streamsInMixer
     * - 1; for example, with 2 per mixer, mixer 1 gets indices 2 and 3. A failed pull is only
     * logged. An `addStreamToMixer` failure leaves the method and is logged by the timer task.
     */
    private void startTest(TestMixerConfig testMixerConfig) throws AgentNotFoundException, StreamNotFoundException, MixerConflictException {
        for (int i = 0; i < testMixerConfig.getMixerCount(); i ++) {
            AgentFilter agentFilter = new MixerAgentFilter();
            String uri = getNewMixerUri(i);
            agentFilter.setUri(uri);
            agentFilter.setLocalStreamName(getLocalStreamName(i));
            try {
                nodeApi.pullStream(agentFilter);
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
            for (int k = 0; k < testMixerConfig.getStreamsInMixer(); k ++) {
                List<String> feedingStreams = testMixerConfig.getFeedingStreams();
                int idx = testMixerConfig.getStreamsInMixer() * i + k;
                // If the list runs short, the method returns at once, so this mixer and all later
                // ones are left partly built or not built.
                if (idx >= feedingStreams.size()) {
                    log.error("Too small feedings streams, need: " + testMixerConfig.getStreamsInMixer() * testMixerConfig.getMixerCount());
                    return;
                }
                String feeding = feedingStreams.get(idx);
                AgentFilter addingStreamFilter = new AgentFilter();
                addingStreamFilter.setUri(uri);
                addingStreamFilter.setRemoteStreamName(feeding);
                nodeApi.addStreamToMixer(addingStreamFilter);
            }
        }
    }

    /**
     * `/stop` needs no parameters, so the example is an empty object.
     */
    @RestMapping("/get_stop_example")
    public synchronized Object getExampleForStop(Map<String, String> params) throws UrlConflictException, PullAgentStartupException, AgentNotFoundException, StreamNotFoundException {
        return new Object();
    }

    @RestMapping("/stop")
    public synchronized void stop(Map<String, String> params) throws AgentNotFoundException {
        if (CURRENT_TEST_MIXER_CONFIG == null) {
            throw new IllegalArgumentException("Test mixer is not started");
        }
        // The timer is cancelled before the mixers are stopped so that a later run cannot recreate
        // them after this call.
        if (testTimer != null) {
            testTimer.cancel();
            testTimer = null;
        }
        TestMixerConfig testMixerConfig = CURRENT_TEST_MIXER_CONFIG;
        stopTest(testMixerConfig);
        CURRENT_TEST_MIXER_CONFIG = null;
    }

    /**
     * Each mixer is stopped on its own, and its errors are logged, so one failure does not keep
     * the remaining agents running. On the first timer run no agents exist yet, so errors logged
     * here are expected.
     */
    private void stopTest(TestMixerConfig testMixerConfig) throws AgentNotFoundException {
        for (int i = 0; i < testMixerConfig.getMixerCount(); i ++) {
            try {
                AgentFilter filter = new AgentFilter();
                filter.setUri(getNewMixerUri(i));
                filter.setLocalStreamName(getLocalStreamName(i));
                nodeApi.stopPullAgent(filter);
            } catch (Throwable e) {
                log.error(e.getMessage(), e);
            }
        }
    }


    /**
     * Holds the test parameters bound from the request. A full run needs mixerCount *
     * streamsInMixer feeding streams; the defaults need 3 and supply 3.
     */
    private static final class TestMixerConfig {
        private List<String> feedingStreams = Lists.newArrayList("stream1", "stream2", "stream3");
        private Integer mixerCount = 3;
        private Integer streamsInMixer = 1;//per mixer
        private Integer intervalInSeconds = 60;

        public List<String> getFeedingStreams() {
            return feedingStreams;
        }

        public void setFeedingStreams(List<String> feedingStreams) {
            this.feedingStreams = feedingStreams;
        }

        public Integer getMixerCount() {
            return mixerCount;
        }

        public void setMixerCount(Integer mixerCount) {
            this.mixerCount = mixerCount;
        }

        public Integer getStreamsInMixer() {
            return streamsInMixer;
        }

        public void setStreamsInMixer(Integer streamsInMixer) {
            this.streamsInMixer = streamsInMixer;
        }

        public Integer getIntervalInSeconds() {
            return intervalInSeconds;
        }

        public void setIntervalInSeconds(Integer intervalInSeconds) {
            this.intervalInSeconds = intervalInSeconds;
        }

        /**
         * Used in the "already started" error message; the interval is not included.
         */
        @Override
        public String toString() {
            return "TestMixerConfig{" +
                    ", feedingStreams=" + feedingStreams +
                    ", mixerCount=" + mixerCount +
                    ", streamsInMixer=" + streamsInMixer +
                    '}';
        }
    }

}
