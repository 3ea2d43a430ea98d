/*
 * Records the parts of a received flow instead of acting on them. Each listener callback stores
 * its argument in a slot: flagged data fills flags and first, a message fragment fills second, a
 * fragment fills third, and a reader fills name and reader. Callers read the slots through the
 * getters and empty them with clear. The flow writer and packet handler come from setters, not
 * from the constructor.
 */
package com.norvanix.server.rtmfp.flow;

import com.norvanix.server.rtmfp.amf.AMFReader;
import com.norvanix.server.rtmfp.stats.ReceiveStats;
import com.norvanix.server.rtmfp.stats.RtmfpPacketHandler;
import com.norvanix.server.rtmfp.buffer.PacketBuffer;

public class ParsedFlow extends RtmfpFlow {

    /**
     * Uses the no-argument base constructor, which leaves session, client, flow writer and packet
     * handler null.
     */
    public ParsedFlow() {
    }

    private String name;
    private AMFReader reader;

    private byte flags;
    private PacketBuffer first;
    private PacketBuffer second;
    private PacketBuffer third;

    /**
     * Empties only the captured values; the flow writer and packet handler are kept.
     */
    public void clear() {
        this.name = null;
        this.reader = null;
        this.flags = 0;
        this.first = null;
        this.second = null;
        this.third = null;
    }

    public String getName() {
        return name;
    }

    public AMFReader getReader() {
        return reader;
    }

    public byte getFlags() {
        return flags;
    }

    public PacketBuffer getFirst() {
        return first;
    }

    public PacketBuffer getSecond() {
        return second;
    }

    public PacketBuffer getThird() {
        return third;
    }

    protected void setNameAndReader(String name, AMFReader reader) {
        this.name = name;
        this.reader = reader;
    }

    /**
     * Each callback overwrites its slot, so only the latest value of each kind is kept; flags and
     * first are always set together.
     */
    @Override
    public void onFlaggedData(byte flags, PacketBuffer data) {
        this.flags = flags;
        this.first = data;
    }

    @Override
    public void onReader(String type, AMFReader reader) {
        setNameAndReader(type, reader);
    }

    /**
     * The int argument is ignored; only the buffer is kept.
     */
    @Override
    public void onMessageFragment(int time, PacketBuffer data) {
        setSecond(data);
    }

    @Override
    public void onFragment(int time, PacketBuffer data) {
        setThird(data);
    }

    /**
     * Requires setPacketHandler to have been called first, since the no-argument constructor
     * leaves packetHandler null.
     */
    public ReceiveStats getStats() {
        return packetHandler.getStats();
    }

    public void setSecond(PacketBuffer second) {
        this.second = second;
    }

    public void setThird(PacketBuffer third) {
        this.third = third;
    }

    public void setFlowWriter(FlowWriter flowWriter) {
        this.flowWriter = flowWriter;
    }

    @Override
    public FlowWriter getFlowWriter() {
        return flowWriter;
    }

    @Override
    public void setPacketHandler(RtmfpPacketHandler packetHandler) {
        this.packetHandler = packetHandler;
    }
}
