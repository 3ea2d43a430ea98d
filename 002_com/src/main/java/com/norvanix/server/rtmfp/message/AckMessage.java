/*
 * Parses and builds the type 81 in-session message that acknowledges a flow. write reads the flow
 * id, buffer size and confirmed sequence number as varints, then reads (lostCount, offset) pairs
 * into lostRanges and sums them into maxStageReceivedDelta. encode writes the session header from
 * InSessionRequest, the same three varints and each pair in list order. maxStageReceivedDelta is
 * kept only in memory and is not encoded, and totalLostCount is derived from the list.
 */
package com.norvanix.server.rtmfp.message;

import com.norvanix.server.rtmfp.HandshakeCrypto;
import com.norvanix.server.rtmfp.buffer.PacketBuffer;
import com.norvanix.server.rtmfp.io.ByteReader;

import java.util.ArrayList;
import java.util.List;

public class AckMessage extends InSessionRequest {

    protected int flowId;
    protected int bufferSize;
    protected int sequenceNumberConfirmedByAck;
    /**
     * Starts at 0, so the sum in write begins fresh; calling write twice on one instance keeps
     * adding to this value and to lostRanges.
     */
    protected int maxStageReceivedDelta = 0;
    protected List<AckLostRange> lostRanges = new ArrayList<>();
    protected int flowIdHeader;
    protected long checksum;

    public AckMessage() {
        this.type = 81;
    }

    @Override
    public void write(byte[] buffer) {

        ByteReader packetBuffer = new ByteReader(buffer, buffer.length);

        flowId = packetBuffer.readVarInt();
        bufferSize = packetBuffer.readVarInt();
        sequenceNumberConfirmedByAck = packetBuffer.readVarInt();

        int oldPosition = packetBuffer.getPosition();

        // Each pass reads one pair. A negative value, or a sum beyond Integer.MAX_VALUE, ends
        // parsing and drops that pair, but keeps the ranges read before it.
        while (packetBuffer.remaining() > 0) {
            int lostCount = packetBuffer.readVarInt();
            int offset = packetBuffer.readVarInt();
            if (lostCount < 0 || offset < 0)
                break;
            // Summed as a long so the check below can catch int overflow. Example: ranges (0,1)
            // then (2,0) give 0+0+1+2 = 3, then 3+2+0+2 = 7.
            long total = (long) maxStageReceivedDelta + lostCount + offset + 2;
            if (total > Integer.MAX_VALUE)
                break;
            AckLostRange lostRange = new AckLostRange(lostCount, offset);
            lostRanges.add(lostRange);
            maxStageReceivedDelta = (int) total;
        }
        if (oldPosition != packetBuffer.getPosition())
            packetBuffer.setPosition(oldPosition);
    }

    public int getFlowId() {
        return flowId;
    }

    public void setFlowId(int flowId) {
        this.flowId = flowId;
    }

    /**
     * The id of the flow the ack is built for, kept beside the acknowledged flow id.
     */
    public void setFlowIdHeader(int flowIdHeader) {
        this.flowIdHeader = flowIdHeader;
    }

    /**
     * A checksum of the ack's fields, kept with the message for the logs.
     */
    public void setChecksum(long checksum) {
        this.checksum = checksum;
    }

    public int getBufferSize() {
        return bufferSize;
    }

    public void setBufferSize(int bufferSize) {
        this.bufferSize = bufferSize;
    }

    public int getMaxStageReceivedDelta() {
        return maxStageReceivedDelta;
    }

    public int getSequenceNumberConfirmedByAck() {
        return sequenceNumberConfirmedByAck;
    }

    public void setSequenceNumberConfirmedByAck(int sequenceNumberConfirmedByAck) {
        this.sequenceNumberConfirmedByAck = sequenceNumberConfirmedByAck;
    }

    public List<AckLostRange> getLostRanges() {
        return lostRanges;
    }

    public void setLostRanges(List<AckLostRange> lostRanges) {
        this.lostRanges = lostRanges;
    }

    @Override
    public byte[] encode(boolean serializeHeader) {
        PacketBuffer packetBuffer = new PacketBuffer(new byte[HandshakeCrypto.BUFFER_SIZE]);

        packetBuffer.writeBytes(serializeHeader(serializeHeader));

        packetBuffer.writeVarInt(flowId);
        packetBuffer.writeVarInt(bufferSize);
        packetBuffer.writeVarInt(sequenceNumberConfirmedByAck);
        // Pairs go out in list order with no count in front, so a reader such as write must run to
        // the end of the body to find them all.
        for (AckLostRange seg : lostRanges) {
            packetBuffer.writeVarInt(seg.getLostCount());
            packetBuffer.writeVarInt(seg.getOffset());
        }
        return packetBuffer.toByteArray();
    }

    @Override
    public String toString() {
        return "Ack{" +
                "flowId=" + flowId +
                ", bufferSize=" + bufferSize +
                ", sequenceNumberConfirmedByAck=" + sequenceNumberConfirmedByAck +
                ", maxStageReceivedDelta=" + maxStageReceivedDelta +
                ", lostRanges=" + lostRanges +
                '}';
    }


    /**
     * Overwrites the sum that write computed; encode does not use this value.
     */
    public void setMaxStageReceivedDelta(int deltaNAck) {

        this.maxStageReceivedDelta = deltaNAck;

    }

    /**
     * Each range counts as lostCount + 1. Example: ranges (0,1) and (2,0) give 1 + 3 = 4, and an
     * empty list gives 0.
     */
    public int totalLostCount() {
        int total = 0;
        for (AckLostRange r : lostRanges)
            total += r.getLostCount() + 1;
        return total;
    }
}
