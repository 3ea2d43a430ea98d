/*
 * Replays a recorded log through RtmfpDecoder and RtmfpHandler and checks that flow 4 hands its
 * packet handler the same fragments the log recorded. It registers a session with fixed keys in
 * the SessionManager singleton. That session gets a flow whose handler is an RtmfpLoggingHandler,
 * so each handle call becomes a text line. Each "decode" line is decoded from hex and passed to
 * RtmfpHandler. Each "handle" line for flow 4 is gathered with as many following lines as the
 * handler captured. That group is compared with the handler's log, and the log is then cleared.
 */
package com.norvanix.server.rtmfp;

import com.norvanix.server.rtmfp.decoder.RtmfpDecoder;
import com.norvanix.server.rtmfp.config.LogConfig;
import com.norvanix.server.rtmfp.util.HexUtil;
import com.norvanix.server.rtmfp.handler.RtmfpHandler;
import com.norvanix.server.rtmfp.packet.RtmfpPacket;
import com.norvanix.server.rtmfp.flow.RtmfpFlow;
import com.norvanix.server.rtmfp.session.Session;
import com.norvanix.server.rtmfp.session.SessionManager;
import com.norvanix.server.rtmfp.client.RtmfpClient;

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
        // The result is discarded. The call only makes sure the LogConfig singleton is set up
        // before the replay.
        LogConfig.getInstance();
    }

    @Test
    public void replayLogTest() throws Exception {
        final int sessionId = 0x01;
        final int far = 0x02;
        final int flowId = 4;
        final byte[] txkey = HexUtil.hexToBytes("84301e7e63e16cb11f4b300694d480debefa6b5bb3e3c4072caa0877b792dad7");
        final byte[] rxkey = HexUtil.hexToBytes("d85492b16c7c22d805b0724f32f3732d5d395b47e2f127ee8ea2acd12bd32812");
        RtmfpClient client = new RtmfpClient();
        Session session = new Session(sessionId, far, txkey, rxkey, client);
        // The session is put in the shared SessionManager map under id 1, so it is there when
        // RtmfpHandler processes the replayed packets.
        SessionManager.getInstance().getSessions().put(sessionId, session);
        byte[] connectParams = new byte[] { 00, 0x54, 0x43, 04 };
        RtmfpFlow flow = new RtmfpFlow(flowId, connectParams, "video", client, session);
        // The recording handler is installed on the flow, so fragments delivered to flow 4 are
        // turned into log lines instead of being processed.
        RtmfpLoggingHandler handler = new RtmfpLoggingHandler(flow);
        flow.setPacketHandler(handler);
        session.getFlows().put(flowId, flow);

        final RtmfpDecoder rtmfpDecoder = new RtmfpDecoder();
        final RtmfpHandler rtmfpHandler = new RtmfpHandler();

        final String logFileName = "src/test/resources/bigflow/norvanix.log";

        // The path is relative to the working directory, so the test needs to run from the
        // directory that holds src.
        LineNumberReader reader = new LineNumberReader(new InputStreamReader(new FileInputStream(logFileName)));
        String line;
        int replayCount=0;
        while((line=reader.readLine())!=null) {
            if (line.startsWith("handle") || line.startsWith("decode")) {
                // Fields are split on "|". Field 1 is the hex packet on decode lines and the flow
                // id on handle lines.
                String[] line_parts = line.split("\\|");
                if (line.startsWith("decode")) {
                    // Null context and channel are passed in. The decoded object is cast to
                    // RtmfpPacket and wrapped in an RtmfpPacketEvent, so the handler receives it
                    // as a Netty message event.
                    RtmfpPacket p = (RtmfpPacket) rtmfpDecoder.decode(null, null, ChannelBuffers.wrappedBuffer(HexUtil.hexToBytes(line_parts[1])));
                    rtmfpHandler.messageReceived(null, new RtmfpPacketEvent(p));
                } else if (line.startsWith("handle") && Integer.parseInt(line_parts[1])==flowId) {
                    //fill and compare lines
                    List<String> subFlowLines = new ArrayList<String>();

                    subFlowLines.add(line);
                    List<String> handleLog = handler.getHandleLog();

                    // Reads handleLog.size() minus one more lines, because the current line is the
                    // first of the group. If the handler logged 3 calls, two lines are read,
                    // giving 3 to compare. If it logged none, nothing is read, and the sizes 1 and
                    // 0 make the assertion fail.
                    for (int i = 1; i < handleLog.size(); i++) {
                        subFlowLines.add(reader.readLine());
                        replayCount++;
                    }

                    Assert.assertTrue(sameLines(subFlowLines, handleLog));
                    // Cleared so the next handle line is compared only with calls made after it.
                    handler.getHandleLog().clear();
                }
            }
            replayCount++;
        }

    }
    //compare lines
    boolean sameLines(List<String> list1, List<String> list2){
        // Lists of different length never match. Otherwise the lines are compared pairwise with
        // equals, so order matters.
        if(list1.size()!=list2.size()){
            return false;
        }
        int length=list1.size();
        for(int i=0;i<length;i++){
            if(!list1.get(i).equals(list2.get(i))){
                return false;
            }
        }
        return true;
    }
}
