/*
 * Reads the PULL_STREAMS setting as a comma-separated list of URLs and asks AgentFactory to play
 * each one. The listener passed in starts playback once the agent is ready and logs each failure.
 * Each URL is handled on its own, so one bad entry does not stop the rest.
 */
package com.norvanix.server.remote;

import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.commons.rmi.data.impl.AgentFilter;

import java.net.URI;
import java.net.URISyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteStreamAutoStarter {

    public static final Logger logger = LoggerFactory.getLogger("RemoteStreamAutoStart");

    public void autoStart(){
        String singleAgent = Settings.PULL_STREAMS.getValue();
        // A null or empty setting means nothing is started.
        if (singleAgent == null || "".equals(singleAgent)){
            return;
        }
        // Entries are not trimmed: "a, b" gives " b", whose leading space fails URI parsing, so
        // that entry is logged and skipped.
        for(String url: singleAgent.split(",")){
            //validate
            try {
                new URI(url);
            } catch (URISyntaxException e) {
                logger.error("Failed to validate "+url, e);
                continue;
            }
            if (!AgentFactory.isSupportedUrl(url)) {
                logger.error("Url is not supported "+url);
            }

            AgentFilter agentFilter = new AgentFilter(url, null, url);
            try {
                // Exceptions thrown while starting one URL are logged, and the loop moves on to
                // the next URL.
                AgentFactory.play(agentFilter, new AgentListener() {
                    @Override
                    public void onReadyToPlay(Agent agent, String localStreamName) {
                        agent.play();
                    }
                    @Override
                    public void onNotFound(String localStreamName) {
                        logger.error("Stream not found "+url);
                    }
                    @Override
                    public void onConnectionFailed() {
                        logger.error("Failed to connect "+url);
                    }
                    @Override
                    public void onPlayFailed(String reason) {
                        logger.error("Play failed "+url);
                    }
                    @Override
                    public void onShutdown() {
                    }

                });

            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        }
    }
}
