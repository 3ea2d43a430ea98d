package com.norvanix.tools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Writes small pcap files (Ethernet, IPv4 on 127.0.0.1) for the capture tools' tests.
 */
public final class TestCaptures {
    private final ByteArrayOutputStream file = new ByteArrayOutputStream();

    public TestCaptures() {
        // Little-endian pcap global header: magic, version 2.4, zone and accuracy 0, snapshot
        // length 65535, link type 1 for Ethernet.
        file.writeBytes(ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(0xa1b2c3d4).putShort((short) 2).putShort((short) 4).putInt(0).putInt(0).putInt(65535).putInt(1).array());
    }

    public TestCaptures tcp(long micros, int srcPort, int dstPort, long seq, byte[] payload) {
        // 20-byte TCP header: data offset of 5 words, PSH and ACK flags, window 65535, checksum
        // and urgent pointer 0. The ack number is fixed at 1, and seq is cut to 32 bits.
        byte[] tcp = ByteBuffer.allocate(20 + payload.length).putShort((short) srcPort).putShort((short) dstPort)
                .putInt((int) seq).putInt(1).put((byte) 0x50).put((byte) 0x18).putShort((short) 65535).putInt(0)
                .put(payload).array();
        return frame(micros, 6, tcp);
    }

    /** A segment without payload that acknowledges up to {@code ack}. */
    public TestCaptures ack(long micros, int srcPort, int dstPort, long ack) {
        // ACK flag alone, sequence number fixed at 1.
        return frame(micros, 6, ByteBuffer.allocate(20).putShort((short) srcPort).putShort((short) dstPort)
                .putInt(1).putInt((int) ack).put((byte) 0x50).put((byte) 0x10).putShort((short) 65535).putInt(0).array());
    }

    public TestCaptures udp(long micros, int srcPort, int dstPort, byte[] payload) {
        // UDP length counts the 8-byte header plus payload; checksum 0 means none.
        byte[] udp = ByteBuffer.allocate(8 + payload.length).putShort((short) srcPort).putShort((short) dstPort)
                .putShort((short) (8 + payload.length)).putShort((short) 0).put(payload).array();
        return frame(micros, 17, udp);
    }

    private TestCaptures frame(long micros, int protocol, byte[] segment) {
        ByteBuffer frame = ByteBuffer.allocate(14 + 20 + segment.length);
        // Zero MAC addresses, then EtherType IPv4.
        frame.put(new byte[12]).putShort((short) 0x0800);
        // IPv4 version 4 with a 5-word header, total length, zero id and fragment fields, TTL 64,
        // and protocol 6 for TCP or 17 for UDP.
        frame.put((byte) 0x45).put((byte) 0).putShort((short) (20 + segment.length)).putInt(0)
                .put((byte) 64).put((byte) protocol).putShort((short) 0)
                .put(new byte[]{127, 0, 0, 1}).put(new byte[]{127, 0, 0, 1}).put(segment);
        // Splits microseconds into seconds and remainder, so 1041000 becomes 1 s and 41000 µs;
        // captured and original lengths are both the full frame.
        file.writeBytes(ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putInt((int) (micros / 1000000))
                .putInt((int) (micros % 1000000)).putInt(frame.capacity()).putInt(frame.capacity()).array());
        file.writeBytes(frame.array());
        return this;
    }

    /**
     * Writes everything appended so far; more packets can follow and be written again.
     */
    public File write(File target) throws IOException {
        try (FileOutputStream out = new FileOutputStream(target)) {
            file.writeTo(out);
        }
        return target;
    }
}
