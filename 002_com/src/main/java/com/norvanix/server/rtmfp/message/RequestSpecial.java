/*
 * Base flow message of type 17 and parent of RequestNormal. It holds the flow ids, sequence
 * number, deltaNAck, flags, the payload fragment and the FlowWriter whose state feeds the header.
 * write reads a flags byte and takes the reader's remaining output as the fragment. encode writes
 * type, size, the header from createHeader and the fragment. createHeader builds the flags through
 * the withFlags hook and lets writeHeader add fields; both hooks are empty here and overridden by
 * RequestNormal.
 */
package com.norvanix.server.rtmfp.message;

import com.norvanix.server.rtmfp.HandshakeCrypto;
import com.norvanix.server.rtmfp.buffer.CookieBuffer;
import com.norvanix.server.rtmfp.buffer.PacketBuffer;
import com.norvanix.server.rtmfp.flow.FlowWriter;
import com.norvanix.server.rtmfp.flow.RtmfpFlow;
import com.norvanix.server.rtmfp.io.ByteReader;
import com.norvanix.server.rtmfp.util.HexUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RequestSpecial extends InSessionRequest {


    private static final Logger LOG = LoggerFactory.getLogger("RequestSpecial");

    protected int flowId;
    protected int flowWriterId;
    protected int sequenceNumber;
    protected int deltaNAck;
    protected byte flags;

    /**
     * Only its isClosed state is read, in createHeader, so it must be set before encode is called.
     */
    protected FlowWriter flowWriter;

    /**
     * Payload written after the header. encode and createHeader need it non-null, and a length of
     * 0 adds FLAG_EMPTY_FRAGMENT.
     */
    protected byte[] fragment;


    public RequestSpecial() {
        this.type = 17;
    }

    public int getFlowId() {
        return flowId;
    }

    public void setFlowId(int flowId) {
        this.flowId = flowId;
    }

    public int getFlowWriterId() {
        return flowWriterId;
    }

    public void setFlowWriterId(int flowWriterId) {
        this.flowWriterId = flowWriterId;
    }

    public int getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public int getDeltaNAck() {
        return deltaNAck;
    }

    public void setDeltaNAck(int deltaNAck) {
        this.deltaNAck = deltaNAck;
    }

    public byte getFlags() {
        return flags;
    }

    public void setFlags(byte flags) {
        this.flags = flags;
    }

    public byte[] getFragment() {
        return fragment;
    }

    public void setFragment(byte[] fragment) {
        this.fragment = fragment;
    }

    /**
     * Returns the current sequence number, then increments it: with 5 stored, it returns 5 and
     * leaves 6.
     */
    public int nextSequenceNumber() {
        return sequenceNumber++;
    }

    /**
     * Same post-increment for deltaNAck: returns the old value and stores it plus one.
     */
    public int nextDeltaNAck() {
        return deltaNAck++;
    }

    @Override
    public void write(byte[] buffer) {

        ByteReader packetBuffer = new ByteReader(buffer, buffer.length);

        flags = packetBuffer.readByte();

        fragment = packetBuffer.toByteArray();

    }

    /**
     * Writes type and size directly and never the session prefix, whatever serializeHeader holds;
     * RequestNormal overrides this method to add that prefix.
     */
    @Override
    public byte[] encode(boolean serializeHeader) {

        PacketBuffer packetBuffer = new PacketBuffer(new byte[HandshakeCrypto.BUFFER_SIZE]);

        packetBuffer.writeByte(this.type);
        packetBuffer.writeShort((short) this.size);

        packetBuffer.writeBytes(createHeader());

        packetBuffer.writeBytes(this.fragment);

        return packetBuffer.toByteArray();
    }

    public FlowWriter getFlowWriter() {
        return flowWriter;
    }

    public void setFlowWriter(FlowWriter flowWriter) {
        this.flowWriter = flowWriter;
    }

    @Override
    public String toString() {
        return "RequestSpecial{" +
                "flowId=" + flowId +
                ", flowWriterId=" + flowWriterId +
                ", sequenceNumber=" + sequenceNumber +
                ", deltaNAck=" + deltaNAck +
                ", flags=" + flags +
                ", flowWriter=" + flowWriter +
                ", fragment=" + HexUtil.toHexPreview(fragment, 200) +
                '}';
    }


    /**
     * Needs fragment and flowWriter to be set, since both are dereferenced. The flags field is
     * copied to a local, so the field itself stays unchanged. The hook runs first, then
     * FLAG_EMPTY_FRAGMENT is added for a zero-length fragment, and FLAG_CLOSED when the writer is
     * closed.
     */
    public byte[] createHeader() {

        if (LOG.isTraceEnabled()) {
            LOG.trace("createHeader id: " + flowWriterId + " stage: " + sequenceNumber);
        }
        byte flags = this.flags;

        flags = withFlags(flags);
        if (fragment.length == 0)
            flags |= RtmfpFlow.FLAG_EMPTY_FRAGMENT;

        if (flowWriter.isClosed()) {
            flags |= RtmfpFlow.FLAG_CLOSED;
        }


        // The flags byte always comes first, before anything writeHeader adds.
        CookieBuffer headerBuffer = new CookieBuffer(new byte[HandshakeCrypto.BUFFER_SIZE]);
        headerBuffer.writeByte(flags);
        writeHeader(headerBuffer);

        byte[] temp = headerBuffer.toByteArray();
        return temp;
    }

    /**
     * Hook for subclasses to add flags; returns them unchanged here.
     */
    protected byte withFlags(byte flags) {

        return flags;
    }

    /**
     * Hook for subclass header fields that follow the flags byte; writes nothing here.
     */
    protected void writeHeader(CookieBuffer headerBuffer)  {

    }
}
