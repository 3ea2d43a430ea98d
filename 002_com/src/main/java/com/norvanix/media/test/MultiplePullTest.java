/*
 * Opens a configured number of playback agents on one stream at one server URL, starting them 50
 * ms apart. Each agent is told to play once its listener reports it is ready. Stream-not-found,
 * connection, and play failures are only logged. All three parameters come from Settings when the
 * instance is created.
 */
package com.norvanix.media.test;

import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.commons.rmi.data.impl.AgentFilter;
import com.norvanix.server.remote.Agent;
import com.norvanix.server.remote.AgentFactory;
import com.norvanix.server.remote.AgentListener;

public class MultiplePullTest extends Test {

    public MultiplePullTest() {
        super.setName("MultiplePullTest");
    }

    /**
     * Field initializers run before the constructor body, so these values are read once per
     * instance and never refreshed.
     */
    private final int subscribers = Settings.MULTIPLE_PULL_TEST_SUBSCRIBERS.getValue();
    private final String streamName = Settings.MULTIPLE_PULL_TEST_STREAM_NAME.getValue();
    private final String serverUrl = Settings.MULTIPLE_PULL_TEST_SERVER_URL.getValue();

    @Override
    public void run() {
        log.info("Start MultiplePullTest with stream name " + streamName +
                ", subscribers "+ subscribers);
        // Requests are staggered rather than fired at once. For example, 20 subscribers spread
        // over about one second. An interrupt is logged and the loop goes on with the next index.
        for (int i = 0; i < subscribers; i++) {
            pull(i);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                log.error("Interrupted", e);
            }
        }
    }

    private void pull(int idx) {
        // The URL check runs for every index, so an unsupported URL logs one error per subscriber.
        if (!AgentFactory.isSupportedUrl(serverUrl)) {
            log.error("Url is not supported " + serverUrl);
            return;
        }
        // The first argument appends the index to the stream name, so index 3 of "live" gives
        // "live3". The second argument stays the shared stream name.
        AgentFilter filter = new AgentFilter(streamName + idx, streamName, serverUrl);
        try {
            AgentFactory.play(filter, new AgentListener() {
                @Override
                public void onReadyToPlay(Agent player, String guid) {
                    // play is called only from this callback, so a subscriber that never becomes
                    // ready never plays.
                    player.play();
                }

                @Override
                public void onNotFound(String url) {
                    log.error("Stream not found " + serverUrl);
                }

                @Override
                public void onConnectionFailed() {
                    log.error("Failed to connect " + serverUrl);
                }

                @Override
                public void onPlayFailed(String url) {
                    log.error("Play failed " + serverUrl);
                }

                @Override
                public void onShutdown() {
                }
            });
        } catch (Exception e) {
            // Exceptions thrown while setting up play are logged here and do not stop the loop in
            // run.
            log.error(e.getMessage(), e);
        }
    }
}
