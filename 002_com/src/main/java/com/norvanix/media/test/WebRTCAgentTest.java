/*
 * Requests playback through AgentFactory with a fixed filter and a listener whose five callbacks
 * all do nothing, so the outcome of playback is never checked. Any exception thrown while building
 * the filter or calling play is caught and discarded, so run returns normally either way.
 */
package com.norvanix.media.test;

import com.norvanix.server.commons.rmi.data.impl.AgentFilter;
import com.norvanix.server.remote.Agent;
import com.norvanix.server.remote.AgentFactory;
import com.norvanix.server.remote.AgentListener;

public class WebRTCAgentTest extends Test {

    @Override
    public void run() {
        try {
            AgentFilter filter = new AgentFilter("test", "test", "ws://192.168.88.100:8080/");
            AgentFactory.play(filter, new AgentListener() {
                @Override
                public void onReadyToPlay(Agent agent, String url) {

                }

                @Override
                public void onNotFound(String msg) {

                }

                @Override
                public void onConnectionFailed() {

                }

                @Override
                public void onPlayFailed(String reason) {

                }

                @Override
                public void onShutdown() {

                }
            });
        } catch (Exception e) {
        }
    }
}
