/*
 * Replays a text dump through Flow instances and checks each handled packet against the dump.
 * Lines are split on '|'. A "dump: release" line feeds a hex packet to the client flow or the data
 * flow, chosen by flow class name. The "dump: handled" line after it gives the expected length and
 * hex of that packet after processing.
 */
package com.norvanix.server.rtmfp.flow;

import com.norvanix.server.rtmfp.client.RtmfpClient;
import com.norvanix.server.rtmfp.net.session.RtmfpSession;
import com.norvanix.server.rtmfp.buffer.PacketBuffer;
import com.norvanix.server.rtmfp.startup.Bootstrap;
import com.norvanix.server.rtmfp.streams.StreamDescriptor;
import com.norvanix.server.rtmfp.util.HexUtil;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.concurrent.CompletableFuture;

import org.testng.annotations.Test;

public class ReplayTest {

    public ReplayTest() {
        Bootstrap.init();
    }

    @Test
    public void testReplay() throws Exception {
        // Reads its dump from a fixed path relative to the working directory.
        replayDump(new ClientFlow(0, new RtmfpClient(), new RtmfpSession()),
                "src/test/resources/released_handled/release_handle_all",
                "messageHandler");
    }

    /**
     * Completes every publish request at once with true, so the replay never waits on a client.
     */
    class StubClient extends RtmfpClient {
        @Override
        public CompletableFuture<Boolean> onPublish(StreamDescriptor request) {
            return CompletableFuture.completedFuture(true);
        }
    }

    public void replayDump(Flow flow, String dumpFileName, String messageHandler) throws Exception {
        int lineNum = 0;
        LineNumberReader r = new LineNumberReader(new InputStreamReader(new FileInputStream(dumpFileName)));
        String line;
        PacketBuffer receivedPacket = null;
        // One client flow and one data flow are kept across the whole dump, so state built up by
        // earlier packets carries over to later lines.
        Flow clientFlow = new ClientFlow(0, new RtmfpClient(), new RtmfpSession());
        Flow dataFlow = new ReplayFlow(0, new byte[10], new StubClient(), new RtmfpSession());
        while ((line = r.readLine()) != null) {
            if (lineNum == 19) {
                System.out.print("break");
            }
            if (line.startsWith("dump")) {
                String[] split = line.split("\\|");
                String type = split[0];
                if ("dump: release".equals(type)) {
                    // Field 4 names the flow class and field 3 holds the packet as hex. Any other
                    // class name stops the replay with an exception.
                    String flowName = split[4];
                    Flow releasedFlow;
                    if (flowName.equals(ClientFlow.class.getSimpleName())) {
                        releasedFlow = clientFlow;
                    } else if (flowName.equals(DataFlow.class.getSimpleName())) {
                        releasedFlow = dataFlow;
                    } else {
                        throw new Exception("unknown flow");
                    }
                    byte[] bytes = HexUtil.fromHex(split[3]);
                    receivedPacket = new PacketBuffer(bytes);
                    releasedFlow.receive(receivedPacket);
                } else if ("dump: handled".equals(type)) {
                    // receivedPacket comes from the latest release line, so a handled line must
                    // not come before the first release line. For expected hex that starts with
                    // "27", "17" or "82", 4 bytes are taken off the length before comparing.
                    if (split[2].startsWith("27") || split[2].startsWith("17") || split[2].startsWith("82")) {
                        receivedPacket.setLength(receivedPacket.getLength() - 4);
                    }
                    // Field 1 is the expected length in decimal and field 2 the expected bytes in
                    // hex.
                    org.testng.Assert.assertEquals(receivedPacket.getLength(), Integer.parseInt(split[1]));
                    if (split.length >= 3) {
                        org.testng.Assert.assertEquals(HexUtil.toHex(receivedPacket.getBytes()), split[2]);
                    }
                }
            }
            System.out.println("Processed: " + lineNum);
            lineNum++;
        }
    }

    /**
     * A DataFlow whose stage and fragment handlers only read one value, so replayed packets are
     * consumed without being handled.
     */
    class ReplayFlow extends DataFlow {
        ReplayFlow(int id, byte[] epd, RtmfpClient client, RtmfpSession session) {
            super(id, epd, client, session);
        }

        @Override
        public void onStage(int stage, PacketBuffer packet) {
            packet.readValue();
        }

        @Override
        public void onFragment(int flags, PacketBuffer packet) {
            packet.readValue();
        }

        @Override
        public void onType(byte type, PacketBuffer packet) {
            // Only type 34 prints anything: bound followed by the next two values. Any other type
            // leaves the rest of the packet unread.
            if (packet.readType() == 34) {
                System.out.println("Bound " + bound + " : " + packet.readValue() + " " + packet.readValue());
                return;
            }
        }
    }
}
