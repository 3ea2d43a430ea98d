/*
 * Decides which TCP segments of one RTSP port go on to decoding, and in what order. In server
 * mode, a segment sent from the port with a payload passes at once. In client mode, such segments
 * wait in pending, sorted by sequence number. They stay there until a payload-free segment to the
 * port acknowledges the end of the last one; then all go out together and pending empties.
 */
package com.norvanix.tools.rtsp.pcap;

import io.pkts.packet.TCPPacket;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TcpReorderBuffer {

    private static final Logger log = LoggerFactory.getLogger(TcpReorderBuffer.class);
    private final boolean server;
    private final TreeMap<Long, TCPPacket> pending = new TreeMap<>();
    private final int port;
    private long expectedSeq = 0;


    public TcpReorderBuffer(int port, boolean server) {
        this.port = port;
        this.server = server;
    }

    public List<TCPPacket> reorder(TCPPacket packet) {
        if (packet == null) return Collections.emptyList();
        if (!server) {
            if (packet.getDestinationPort() == port && packet.getPayload() == null) {
                long ackNum = packet.getAcknowledgementNumber();
                // A reset releases nothing and keeps pending as it is.
                if (packet.isRST()) {
                    return Collections.emptyList();
                }

                if (!pending.isEmpty()) {
                    Map.Entry<Long, TCPPacket> lastEntry = pending.lastEntry();
                    long lastSeq = lastEntry.getKey();
                    int nextSeqFromExpected = lastEntry.getValue().getPayload().getArray().length;
                    // For example, pending 1000 (100 bytes) and 1100 (50 bytes) are released by
                    // ack 1150, not by ack 1100.
                    if (ackNum == lastSeq + nextSeqFromExpected) {
                        ArrayList<TCPPacket> reorded = new ArrayList<>();
                        for (Map.Entry<Long, TCPPacket> entry : pending.entrySet()) {

                            TCPPacket out = entry.getValue();
                            long seq = out.getSequenceNumber();
                            // expectedSeq 0 means nothing has been released yet. After that, a
                            // segment that does not start where the last one ended is skipped, and
                            // it is lost when pending clears.
                            if (expectedSeq != 0 && expectedSeq != seq) {
                                log.debug("Ignore packet");
                                continue;
                            }
                            int size = out.getPayload().getArray().length;
                            expectedSeq = seq + size;
                            reorded.add(out);
                        }
                        pending.clear();
                        return reorded;
                    }
                    // On a partial ACK, expectedSeq stays as it is, so the pending segments are
                    // kept until an ACK covers them all.
                }
            } else if (packet.getSourcePort() == port && packet.getPayload() != null) {
                long seq = packet.getSequenceNumber();
                // A retransmission with the same sequence number replaces the earlier copy.
                pending.put(seq, packet);
            }
        } else if (packet.getSourcePort() == port && packet.getPayload() != null) {
            return Collections.singletonList(packet);
        }
        return Collections.emptyList();
    }
}
