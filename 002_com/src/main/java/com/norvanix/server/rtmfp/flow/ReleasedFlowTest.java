/*
 * Replays a text dump of packets through a ParsedFlow that has a FlowWriter and an
 * RtmfpPacketHandler attached, and checks the flow's state against the dump. Lines starting with
 * "dump" are split on '|'. Release lines push a body into the flow. Handler lines assert the
 * flow's name or data, its flags and its loss figure, then clear the flow, so the file's line
 * order decides what each assertion sees.
 */
package com.norvanix.server.rtmfp.flow;

import com.norvanix.server.rtmfp.config.LogConfig;
import com.norvanix.server.rtmfp.stats.RtmfpPacketHandler;
import com.norvanix.server.rtmfp.buffer.PacketBuffer;
import com.norvanix.server.rtmfp.util.HexUtil;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;

import org.testng.Assert;
import org.testng.annotations.Test;

public class ReleasedFlowTest {
    public ReleasedFlowTest() {
        LogConfig.getInstance();
    }

    @Test(enabled = false)
    public void replayReleasedPackets() throws Exception {
        ParsedFlow flow = new ParsedFlow();
        flow.setFlowWriter(new FlowWriter());
        flow.setPacketHandler(new RtmfpPacketHandler(flow));

        // The path is relative to the working directory, so the test finds the file only when run
        // from the module root.
        LineNumberReader lineReader = new LineNumberReader(new InputStreamReader(new FileInputStream("src/test/resources/released_flow/released_packets")));
        String s;
        int count = 0;
        while ((s = lineReader.readLine()) != null) {
            if (s.startsWith("dump")){
                // Field 0 is the record type and the meaning of later fields depends on it; for
                // example, a release line carries decimal flags in field 2 and the body as hex in
                // field 3.
                String[] split = s.split("\\|");
                String type = split[0];
                if ("dump: release".equals(type)) {
                    byte expectedFlags = Byte.parseByte(split[2]);
                    byte[] body = HexUtil.fromHex(split[3]);
                    flow.release(new PacketBuffer(body, body.length), expectedFlags);
                } else if ("dump: messageHandler".equals(type)){
                    Assert.assertEquals(flow.getName(), split[2]);
                    // Field 3 is optional on messageHandler lines, and the reader's data is
                    // compared only when it is present.
                    if (split.length >= 4) {
                        Assert.assertEquals(HexUtil.toHex(flow.getReader().getReader().getData()), split[3]);
                    }
                    Assert.assertEquals(flow.getStats().getLostPercent(), (Double) 0.0);
                    // Clearing after each check means the releases before the next handler line
                    // start from an empty flow.
                    flow.clear();
                } else if ("dump: rawHandler".equals(type)){
                    Assert.assertEquals(HexUtil.toHex(flow.getFirst().getData()), split[2]);
                    // Here the flags are read as hex from field 1, unlike release lines, where
                    // they are decimal in field 2.
                    Assert.assertEquals(flow.getFlags(), HexUtil.fromHex(split[1])[0]);

                    Assert.assertEquals(flow.getStats().getLostPercent(), (Double)0.0);
                    flow.clear();
                } else if ("dump: videoHandler".equals(type)) {
                    Assert.assertEquals(HexUtil.toHex(flow.getSecond().getData()), split[2]);
                    Assert.assertEquals(flow.getStats().getLostPercent(), (Double)0.0);
                    flow.clear();
                } else if ("dump: audioHandler".equals(type)) {
                    Assert.assertEquals(HexUtil.toHex(flow.getThird().getData()), split[2]);
                    Assert.assertNull(flow.getStats().getLostPercent());
                    Assert.assertEquals(flow.getStats().getLostPercent(), (Double) 0.0);
                    flow.clear();
                }
            }
            // Counts every line read, not only dump lines.
            count++;
        }
        System.out.println("Processed: " + count);
    }
}
