/*
 * Prints decoded acknowledgement fields for four hex samples and asserts nothing. parseAck reads
 * two header varints, then reads varint pairs until no bytes remain. It sums one stage delta per
 * pair.
 */
package com.norvanix.server.rtmfp.model;

import com.norvanix.server.rtmfp.io.ByteReader;
import com.norvanix.server.rtmfp.util.HexUtil;

import java.util.ArrayList;
import java.util.List;

import org.testng.annotations.Test;

public class AckTest {

    @Test
    public void testAckParsing() {
        String ack = "ff7e0b00010100";
        parseAck(ack);
        ack = "ff7d0b000100020000";
        parseAck(ack);
        ack = "ff7b0b000500000000";
        parseAck(ack);
        ack = "ff7a8157000301000000";
        parseAck(ack);
    }

    public static void parseAck(String rawAck) {
        byte[] ack = HexUtil.decodeHex(rawAck);
        ByteReader buf = new ByteReader(ack, ack.length);

        int bufferSize = buf.readVarInt();
        int currentFrameOffset = buf.readVarInt();

        List<long[]> acks = new ArrayList<long[]>();
        int mostRecentStage = 0;
        StringBuffer sb = new StringBuffer();
        int pose = buf.getPosition();
        while (buf.remaining() > 0) {
            int lostCount = buf.readVarInt() + 1;
            int notLost = buf.readVarInt();
            // Each pair contributes lostCount plus notLost plus one; a pair read as 0 and 1 gives
            // lostCount 1 and nextStage 3.
            int nextStage = lostCount + notLost + 1;
            sb.append(String.format("lostCount: %d offset: %d nextStage: %d\n", lostCount, notLost, nextStage));
            mostRecentStage += nextStage;
        }

        // Moves the reader back to just after the two header varints whenever the loop read
        // anything.
        if (pose != buf.getPosition()) {
            buf.setPosition(pose);
        }

        System.out.println(String.format("ack: %s buffSize: %d sn: %d maxStageReceivedDelta: %d", rawAck, bufferSize, currentFrameOffset, mostRecentStage));
        System.out.print(sb.toString());
    }
}
