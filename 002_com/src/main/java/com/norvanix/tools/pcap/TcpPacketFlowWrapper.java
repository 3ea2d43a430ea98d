/*
 * Holds a captured TCP packet together with a read position in its payload, an adjustable arrival
 * time and a flag marking it for removal.
 */
package com.norvanix.tools.pcap;

import io.pkts.packet.TCPPacket;

public class TcpPacketFlowWrapper {

    private TCPPacket tcpPacket;
    /**
     * Starts at 0 and changes only through setPayloadPos.
     */
    private long payloadPos;
    private long arrivalTime;
    private boolean toDelete;


    public TcpPacketFlowWrapper(TCPPacket tcpPacket) {
        this.tcpPacket = tcpPacket;
        // Copied from the packet once; setArrivalTime can change it later without touching the
        // packet.
        this.arrivalTime = tcpPacket.getArrivalTime();
    }

    public TCPPacket getTcpPacket() {
        return tcpPacket;
    }

    public void setPayloadPos(long payloadPos) {
        this.payloadPos = payloadPos;
    }

    public long getPayloadPos() {
        return payloadPos;
    }

    public long getArrivalTime() {
        return arrivalTime;
    }

    public void setArrivalTime(long arrivalTime) {
        this.arrivalTime = arrivalTime;
    }

    public boolean isToDelete() {
        return toDelete;
    }

    public void setToDelete(boolean toDelete) {
        this.toDelete = toDelete;
    }
}
