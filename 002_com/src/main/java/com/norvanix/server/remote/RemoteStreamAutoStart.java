/*
 * Reads a comma-separated list of URLs from the PULL_STREAMS setting and starts pulling each
 * through AgentFactory.play. Its listener starts playback as soon as the agent is ready and only
 * logs the other outcomes. A missing or empty setting does nothing. A URL that fails URI parsing
 * is skipped, while an unsupported one is logged but still handed to AgentFactory.play.
 */
package com.norvanix.server.remote;

import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.commons.rmi.data.impl.AgentFilter;

import java.net.URI;
import java.net.URISyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteStreamAutoStart {
    public static final Logger log = LoggerFactory.getLogger("RemoteStreamAutoStart");

    public void start() {
        String pullURLs = Settings.PULL_STREAMS.getValue();
        if (pullURLs == null || "".equals(pullURLs)) {
            return;
        }
        // Entries are not trimmed: "a, b" yields " b", whose leading space makes new URI fail, so
        // that entry is skipped.
        for (String url : pullURLs.split(",")) {
            try {
                new URI(url);
            } catch (URISyntaxException e) {
                log.error("Failed to validate " + url, e);
                continue;
            }
            if (!AgentFactory.isSupportedUrl(url)) {
                log.error("Url is not supported " + url);
            }
            AgentFilter agentFilter = new AgentFilter(url, null, url);
            try {
                AgentFactory.play(agentFilter, new AgentListener() {
                    @Override
                    public void onReadyToPlay(Agent agent, String agentKey) {
                        // Starts playback directly from the ready callback.
                        agent.play();
                    }

                    @Override
                    public void onNotFound(String agentKey) {
                        log.error("Stream not found " + url);
                    }

                    @Override
                    public void onConnectionFailed() {
                        log.error("Failed to connect " + url);
                    }

                    @Override
                    public void onPlayFailed(String reason) {
                        log.error("Play failed " + url);
                    }

                    @Override
                    public void onShutdown() {
                    }
                });
            } catch (Exception e) {
                // A failure for one URL is logged and the loop goes on to the next URL.
                log.error(e.getMessage(), e);
            }
        }
    }
}
