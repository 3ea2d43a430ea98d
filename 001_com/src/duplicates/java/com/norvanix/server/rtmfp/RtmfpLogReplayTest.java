/*
 * Replays a captured log through the RTMFP decoder and message handler, and checks that flow 4
 * sees the same packet lines the log recorded. A session with id 1 and flow id 4 are registered
 * first, with a RecordingHandler on the flow. "decode" lines are then decoded and dispatched, and
 * each "handle" line for flow 4 triggers a comparison against the lines the handler has recorded
 * since the last check.
 */
package com.norvanix.server.rtmfp;

import com.norvanix.server.rtmfp.client.RtmfpClient;
import com.norvanix.server.rtmfp.decoder.RtmfpDecoder;
import com.norvanix.server.rtmfp.flow.Flow;
import com.norvanix.server.rtmfp.handler.RtmfpMessageHandler;
import com.norvanix.server.rtmfp.protocol.RtmfpMessage;
import com.norvanix.server.rtmfp.protocol.session.RtmfpSession;
import com.norvanix.server.rtmfp.protocol.session.SessionRegistry;
import com.norvanix.server.rtmfp.setup.RtmfpSetup;
import com.norvanix.server.rtmfp.util.ByteUtils;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.List;

import org.jboss.netty.buffer.ChannelBuffers;
import org.testng.Assert;
import org.testng.annotations.Test;

public class RtmfpLogReplayTest {

    public RtmfpLogReplayTest() {
        RtmfpSetup.init();
    }

    @Test
    public void replayLog() throws Exception {
        int sessionId = 1;
        int peerId = 2;
        byte[] sendKey = ByteUtils.fromHex("84301e7e63e16cb11f4b300694d480debefa6b5bb3e3c4072caa0877b792dad7");
        byte[] receiveKey = ByteUtils.fromHex("d85492b16c7c22d805b0724f32f3732d5d395b47e2f127ee8ea2acd12bd32812");
        RtmfpClient rtmfpClient = new RtmfpClient();
        RtmfpSession rtmfpSession = new RtmfpSession(sessionId, peerId, sendKey, receiveKey, rtmfpClient);
        // The session must be in the global registry so that decoded messages for session 1 reach
        // this session and its flows.
        SessionRegistry.getInstance().getSessions().put(sessionId, rtmfpSession);
        byte[] fullBuffer = {0, 84, 67, 4};
        int id = 4;
        Flow flow = new Flow(id, fullBuffer, "video", rtmfpClient, rtmfpSession);
        RecordingHandler recordingHandler = new RecordingHandler(flow);
        flow.setHandler(recordingHandler);
        // Flow id 4 is both the map key and the id compared with the second field of each "handle"
        // log line.
        rtmfpSession.getFlows().put(id, flow);
        RtmfpDecoder decoder = new RtmfpDecoder();
        RtmfpMessageHandler messageHandler = new RtmfpMessageHandler();
        LineNumberReader logReader = new LineNumberReader(new InputStreamReader(new FileInputStream("src/test/resources/bigflow/norvanix.log")));
        int lineCount = 0;
        String line;
        while ((line = logReader.readLine()) != null) {
            if (line.startsWith("handle") || line.startsWith("decode")) {
                String[] record = line.split("\\|");
                if (line.startsWith("decode")) {
                    // The decoder and the handler are called with no channel context or channel,
                    // so this test drives only the code paths that do not need a live connection.
                    RtmfpMessage message = (RtmfpMessage) decoder.decode(null, null, ChannelBuffers.wrappedBuffer(ByteUtils.fromHex(record[1])));
                    messageHandler.messageReceived(null, new ReceivedMessage(message));
                } else if (line.startsWith("handle") && Integer.parseInt(record[1]) == id) {
                    List<String> logMessages = new ArrayList<>();
                    logMessages.add(line);
                    List<String> handlerMessages = recordingHandler.getMessages();
                    for (int i = 1; i < handlerMessages.size(); i++) {
                        logMessages.add(logReader.readLine());
                        lineCount++;
                    }
                    Assert.assertTrue(sameMessages(logMessages, handlerMessages));
                    // Clearing the records after each check makes the next comparison cover only
                    // the packets handled after it.
                    recordingHandler.getMessages().clear();
                }
            }
            lineCount++;
        }
    }

    /**
     * Compares the two lists element by element and in order, so the same lines in a different
     * order fail.
     */
    boolean sameMessages(List<String> list1, List<String> list2) {
        if (list1.size() != list2.size()) {
            return false;
        }
        int size = list1.size();
        for (int i = 0; i < size; i++) {
            if (!list1.get(i).equals(list2.get(i))) {
                return false;
            }
        }
        return true;
    }
}
