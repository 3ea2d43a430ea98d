/*
 * Two print-only TestNG tests of message formatting. One attaches hand-made chunks of every kind
 * to a packet, and the other lets parse split the same packet. Neither asserts anything, so each
 * fails only if describing throws. An example is a ClassCastException when a chunk's value has the
 * wrong type.
 */
package com.norvanix.server.rtmfp.messages;

import com.norvanix.server.rtmfp.util.HexUtil;

import org.testng.annotations.Test;

public class RtmfpProtocolTest {

    @Test
    public void testBuildMessage() {
        byte[] messageBuff = HexUtil.decodeHex(
                "95eb8d062e062e10003080030101050054430401020a02001100000000000200077075626c69736800000000000000000005020005766964656f51000402ff7f03ffffffffffffffffffffffffffffff"
        );

        // The chunks below carry literal values, not fields read from messageBuff; only the
        // trailing hex dump reflects the packet.
        RtmfpMessage msg = new RtmfpMessage(messageBuff);
        // 0x89 has low nibble 9, so (0x89 | 0xf0) & 0xff is 0xf9 (249), not 253, and the
        // no-timestamp-echo text is printed.
        EchoFlagChunk echoMark = new EchoFlagChunk(2, 0x89);
        // 57512 does not fit a signed short and prints as -8024.
        TimestampChunk timestamp = new TimestampChunk(4, 57512);
        PacketTypeChunk packetType = new PacketTypeChunk(5, 0x10);
        SizeChunk size = new SizeChunk(6, 661);
        // 240 is 0xf0; only the 0x80, 0x20 and 0x10 lines appear, since 0x40 has no line.
        FlagsChunk messageFlags = new FlagsChunk(7, 240);
        ChecksumChunk checkSummable = new ChecksumChunk(8, 4);
        // Sequence numbers repeat here and at 16; nothing checks them, they are only printed.
        AckRequestChunk requestAck = new AckRequestChunk(8, 8);
        FlowChunk flow = new FlowChunk(10, 3);
        NumericChunk flowStage = new NumericChunk(11, 5);
        OpaqueChunk opaque = new OpaqueChunk(12, new byte[] {0x01, 0x02, 0x03, 0x04, 0x05});
        ByteFlagChunk flowStart = new ByteFlagChunk(13, 0x10);
        CountChunk recivers = new CountChunk(14, 0x01);
        SessionChunk sessionId = new SessionChunk(15, 0x11);
        MarkerChunk marker = new MarkerChunk(16, 0x20);
        BinaryChunk binary = new BinaryChunk(16, new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20});
        TypeChunk type = new TypeChunk(17, 0x09);
        TimeChunk time = new TimeChunk(18, 1024);
        RawChunk raw = new RawChunk(16, new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20});

        msg.addChunk(echoMark);
        msg.addChunk(timestamp);
        msg.addChunk((packetType));
        msg.addChunk(size);
        msg.addChunk(messageFlags);
        msg.addChunk(checkSummable);
        msg.addChunk(requestAck);
        msg.addChunk(flow);
        msg.addChunk(flowStage);
        msg.addChunk(opaque);
        msg.addChunk(flowStart);
        msg.addChunk(recivers);
        msg.addChunk(sessionId);
        msg.addChunk(marker);
        msg.addChunk(binary);
        msg.addChunk(type);
        msg.addChunk(time);
        msg.addChunk(raw);

        String message = msg.toString();

        System.out.println("RTMFP Protocol message:\n" + message);
    }

    @Test
    public void testParseMessage() {
        byte[] messageBuff = HexUtil.decodeHex(
                "95eb8d062e062e10003080030101050054430401020a02001100000000000200077075626c69736800000000000000000005020005766964656f51000402ff7f03ffffffffffffffffffffffffffffff"
        );

        RtmfpMessage msg = new RtmfpMessage(messageBuff);
        // parse adds a SessionIdChunk and an EncryptedChunk built from the packet.
        msg.parse();
        String message = msg.toString();

        System.out.println(message);
    }
}
