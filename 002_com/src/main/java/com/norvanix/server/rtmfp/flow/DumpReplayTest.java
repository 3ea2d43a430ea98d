/*
 * Replays a text dump of flow processing and checks that reading a payload ends at the logged
 * buffer positions. Each line that starts with "dump" is split on '|'. A release line decodes the
 * hex payload in its fourth field into a fresh PacketBuffer and passes it to a ReaderVisitor or a
 * ReplayFlow, chosen by the flow class name in the fifth field. A handled line that follows
 * asserts that buffer's position and its content as hex. ReplayFlow and TestClient replace media,
 * raw and publish handling with stubs so the replay runs without a real client.
 */
package com.norvanix.server.rtmfp.flow;

import com.norvanix.server.rtmfp.buffer.PacketBuffer;
import com.norvanix.server.rtmfp.client.RtmfpClient;
import com.norvanix.server.rtmfp.config.LogConfig;
import com.norvanix.server.rtmfp.session.Session;
import com.norvanix.server.rtmfp.streams.StreamDescriptor;
import com.norvanix.server.rtmfp.util.HexUtil;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.concurrent.CompletableFuture;

import org.testng.Assert;
import org.testng.annotations.Test;

public class DumpReplayTest {
    public DumpReplayTest() {
        LogConfig.getInstance();
    }

    @Test
    public void testDumpReplay() throws Exception {
        ReaderVisitor readerVisitor = new ReaderVisitor(0, new RtmfpClient(), new Session());
        this.replayDump(readerVisitor, "src/test/resources/released_handled/release_handle_all","messageHandler");
    }

    public void replayDump(RtmfpFlow flow, String filePath, String name) throws Exception {
        LineNumberReader reader = new LineNumberReader(new InputStreamReader(new FileInputStream(filePath)));
        int numLine = 0;

        // Both flows are created once and reused for every line, so state built up by earlier
        // payloads carries into later ones.
        RtmfpFlow readerVisitor = new ReaderVisitor(0, new RtmfpClient(), new Session());
        RtmfpClient client = new TestClient();
        RtmfpFlow replayFlow = new ReplayFlow(0, new byte[10], client, new Session());
        String line;
        // Holds the buffer from the latest release line; a handled line needs a release line
        // before it, because the buffer starts as null.
        PacketBuffer buffer = null;
        while ((line = reader.readLine()) != null) {
            if(numLine==19)
                System.out.print("break");

            if (line.startsWith("dump")) {
                String splitted[] = line.split("\\|");
                String type = splitted[0];
                if ("dump: release".equals(type)) {
                    RtmfpFlow process;
                    // A BufferVisitor name selects ReplayFlow, which extends BufferVisitor with
                    // stubbed handlers; any other name aborts the whole replay.
                    if (splitted[4].equals(ReaderVisitor.class.getSimpleName()))
                        process = readerVisitor;
                    else if (splitted[4].equals(BufferVisitor.class.getSimpleName()))
                        process = replayFlow;
                    else
                        throw new Exception("unknown flow");
                    buffer = new PacketBuffer(HexUtil.fromHex(splitted[3]));
                    process.handlePayload(buffer);

                } else if ("dump: handled".equals(type)) {
                    if (splitted[2].startsWith("27") ||splitted[2].startsWith("17") || splitted[2].startsWith("82")) {
                        buffer.setPosition(buffer.getPosition() - 4);// step back 4 bytes for these message types

                    }
                    // The logged position is compared after the optional step-back, so it must
                    // match the adjusted position.
                    Assert.assertEquals(buffer.getPosition(), Integer.parseInt(splitted[1]));// position
                    if (splitted.length >= 3) {
                        Assert.assertEquals(HexUtil.toHex(buffer.toByteArray()), splitted[2]);// content
                    }
                }
            }
            System.out.println("Processed: " + numLine);
            numLine++;
        }
    }


    class ReplayFlow extends BufferVisitor {

        ReplayFlow(int flowId, byte[] p, RtmfpClient client, Session session) {
            super(flowId, p, client, session);
        }

        @Override
        public void handleAudio(int seq, PacketBuffer buffer) {
            // Only advances the buffer by four bytes; the media data is not kept.
            buffer.readInt();

        }

        @Override
        public void handleVideo(int seq, PacketBuffer buffer) {
            buffer.readInt();
        }

        @Override
        public void handleRaw(byte type, PacketBuffer buffer) {
            // A short of 34 is followed by two ints, which are printed with the flow id; any other
            // value consumes only the short.
            if (buffer.readShort() == 34) {
                System.out.println("Bound " + flowId + " : " + buffer.readInt() + " " + buffer.readInt());
                return;
            }
        }

    }

    class TestClient extends RtmfpClient {

        @Override
        public CompletableFuture<Boolean> onPublish(StreamDescriptor stream) {
            return CompletableFuture.completedFuture(true);
        }
    }
}
