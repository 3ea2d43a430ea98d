/*
 * Exercises PcapAgent construction with a capture URI and a listener that ignores every event, and
 * prints the host part of a pcap URI. Neither test asserts anything, so each passes as long as no
 * exception is thrown.
 */
package com.norvanix.server.remote.pcap;

import com.norvanix.server.commons.rmi.data.impl.AgentFilter;
import com.norvanix.server.port.PortAllocationException;
import com.norvanix.server.remote.Agent;
import com.norvanix.server.remote.AgentInitException;
import com.norvanix.server.remote.AgentListener;
import com.norvanix.server.remote.pcap.config.PcapStreamConfigException;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.junit.Test;

public class PcapAgentTest {

    @Test
    public void main() throws URISyntaxException, PortAllocationException, IOException, AgentInitException, PcapStreamConfigException {
        // The constructor reads this URI's host as the capture file name, so the test fails if
        // that file cannot be found or parsed.
        new PcapAgent(new AgentFilter("file", "file", "pcap://D:/samples/sipp/31070-31072-test.pcap"), new AgentListener() {
            @Override
            public void onReadyToPlay(Agent agent, String sdp) {

            }

            @Override
            public void onNotFound(String id) {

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
    }

    @Test
    public void test() throws URISyntaxException {
        // Shows which part of a pcap URI the agent uses as the file name.
        URI uri = new URI("pcap://3010-3012-file.pcap");
        System.out.println(uri.getHost());
    }

}
