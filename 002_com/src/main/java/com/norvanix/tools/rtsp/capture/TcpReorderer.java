package com.norvanix.tools.rtsp.capture;

import io.pkts.packet.TCPPacket;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
Stateful reordering logic for TCP traffic.

Performs buffering and reordering of the packets until we get in order flow to process.


 */
public class TcpReorderer {
    /**
     * Segments are keyed by sequence number, so a retransmitted segment with the same number
     * replaces the earlier one.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(TcpReorderer.class);

    private final boolean serverSide;

    private final TreeMap<Long, TCPPacket> segments = new TreeMap<Long, TCPPacket>();
    private final int port;

    /**
     * Zero means no segment has been released yet, so the first one is accepted whatever its
     * number.
     */
    private long nextSequence = 0;

    public TcpReorderer(int port, boolean serverSide) {
        this.port = port;
        this.serverSide = serverSide;
    }

    public List<TCPPacket> reorder(TCPPacket packet) {
        if (packet == null) {
            return Collections.emptyList();
        }

        long ack, seq;
        // handling client part, reading packets from server, aggregating them, trying to order,  checking if it aligns with client ack
        if (!serverSide) {
            // On the client side, a payload-less packet to the server port is taken as the
            // client's ack of buffered server data.
            if (packet.getDestinationPort() == port && packet.getPayload() == null) { // client ack
                ack = packet.getAcknowledgementNumber();
                if (packet.isRST()) {
                    return Collections.emptyList();
                }
                if (segments.isEmpty()) {
                    return Collections.emptyList();
                }

                Map.Entry<Long, TCPPacket> last = segments.lastEntry();
                // Data is released only when the ack equals the last segment's seq plus its
                // length, e.g. seq 1000 with 200 bytes needs ack 1200.
                if (ack == segments.lastEntry().getKey()+last.getValue().getPayload().getArray().length) {
                    // we've got complete server data according to this ack value
                    List<TCPPacket> pcks = new ArrayList<>();

                    for (Map.Entry<Long, TCPPacket> entry : segments.entrySet()) {
                        TCPPacket p = entry.getValue();
                        long entrySeq = p.getSequenceNumber();

                        // filtering out packets with invalid sequence
                        if (nextSequence == 0 || nextSequence==entrySeq) {
                            nextSequence = entrySeq+p.getPayload().getArray().length;
                            pcks.add(p);
                        } else {
                            LOGGER.debug("Ignore packet");
                        }
                    }
                    segments.clear();
                    return pcks;
                } else { // server side still has data, but client did not ack server packets. Waiting for client ack
                    TCPPacket last_pck = segments.lastEntry().getValue();
                    // With an incomplete ack, the expected sequence stays as it is, so the buffered
                    // segments are kept until the complete ack arrives.
                    LOGGER.debug("Waiting for client ack up to {}", last_pck.getSequenceNumber()+last_pck.getPayload().getArray().length);
                }
            } else if (packet.getSourcePort() == port && packet.getPayload() != null) { // server packet
                // start aggregating
                seq = packet.getSequenceNumber();
                segments.put(seq, packet);
            }
        } else {
            // Server-side mode assumes capture order is correct and passes server payload packets
            // straight through.
            if (packet.getSourcePort() == port && packet.getPayload() != null) { // server packet
                return Collections.singletonList(packet);
            }
        }
        return Collections.emptyList();
    }
}
