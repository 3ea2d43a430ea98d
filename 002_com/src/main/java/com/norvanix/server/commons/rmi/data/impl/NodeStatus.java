/*
 * Serializable snapshot of a node's load and resource figures, read and written one field at a
 * time through the INodeStatus accessors. A caller fills it through the setters, can print every
 * field with toString, and can call reset to zero part of it before filling it again. Nothing here
 * computes or checks a value: each setter stores its argument unchanged, so units and ranges are
 * whatever the filling code uses. Every field is a primitive or a String, so default Java
 * serialization covers the whole object.
 */
package com.norvanix.server.commons.rmi.data.impl;

import com.norvanix.server.commons.rmi.data.INodeStatus;

import java.io.Serializable;

/**
 * @see INodeStatus
 */
public class NodeStatus implements Serializable, INodeStatus {

    /**
     * Counters for connections, three kinds of ports, streams and calls; as int fields they start
     * at 0, and reset returns them to 0.
     */
    private int connections;
    private int mediaPorts;
    private int sipPorts;
    private int rtspPorts;
    private int streams;
    private int calls;
    /**
     * Running byte totals held as long; reset zeroes both.
     */
    private long totalBytesReceived;
    private long totalBytesSent;
    /**
     * Bandwidth figures held as float; reset leaves both as they were, so after
     * setBandwidthIn(5.0f) and reset(), getBandwidthIn still returns 5.0.
     */
    private float bandwidthIn;
    private float bandwidthOut;
    /**
     * CPU load is stored exactly as given; reset sets it back to 0.0.
     */
    private double processCpuLoad;
    private long committedMemory;
    /**
     * maxHeapSize, freeHeapSize and heapSize are three separate fields, each with its own setter,
     * and reset touches none of them.
     */
    private long maxHeapSize;
    private long freeHeapSize;
    private long heapSize;
    private long totalPhysicalMemorySize;
    /**
     * rssMemorySize and the two file descriptor counts also keep their values through reset.
     */
    private long rssMemorySize;
    private long openFileDescriptorCount;
    private long maxFileDescriptorCount;
    private int threadsCount;
    /**
     * Disk space figures, also kept across reset.
     */
    private long totalSpace;
    private long freeSpace;
    private long upTime;
    /**
     * Both version strings start as empty strings rather than null and keep their values through
     * reset; the setters accept null, which toString then prints as 'null' inside the quotes.
     */
    private String wcsVestion = "";
    private String clientVersion = "";


    /**
     * Zeroes the counters, byte totals, CPU load, committed and physical memory, thread count and
     * up time, and nothing else. Bandwidth, heap, RSS, file descriptor, disk space and version
     * fields keep their last values, so a caller that refills only some fields after reset must
     * set the rest itself or they carry the old numbers.
     */
    public void reset() {
        this.connections = 0;
        this.mediaPorts = 0;
        this.sipPorts = 0;
        this.rtspPorts = 0;
        this.streams = 0;
        this.calls = 0;
        this.totalBytesReceived = 0;
        this.totalBytesSent = 0;
        this.processCpuLoad = 0;
        this.committedMemory = 0;
        this.totalPhysicalMemorySize = 0;
        this.threadsCount = 0;
        this.upTime = 0;
    }

    @Override
    public int getConnections() {
        return connections;
    }

    @Override
    public void setConnections(int connections) {
        this.connections = connections;
    }

    @Override
    public int getMediaPorts() {
        return mediaPorts;
    }

    @Override
    public void setMediaPorts(int mediaPorts) {
        this.mediaPorts = mediaPorts;
    }

    @Override
    public int getSipPorts() {
        return sipPorts;
    }

    @Override
    public void setSipPorts(int sipPorts) {
        this.sipPorts = sipPorts;
    }

    @Override
    public int getRtspPorts() {
        return rtspPorts;
    }

    @Override
    public void setRtspPorts(int rtspPorts) {
        this.rtspPorts = rtspPorts;
    }

    @Override
    public int getStreams() {
        return streams;
    }

    @Override
    public void setStreams(int streams) {
        this.streams = streams;
    }

    @Override
    public int getCalls() {
        return calls;
    }

    @Override
    public void setCalls(int calls) {
        this.calls = calls;
    }

    @Override
    public long getTotalBytesReceived() {
        return totalBytesReceived;
    }

    @Override
    public void setTotalBytesReceived(long totalBytesReceived) {
        this.totalBytesReceived = totalBytesReceived;
    }

    @Override
    public long getTotalBytesSent() {
        return totalBytesSent;
    }

    @Override
    public void setTotalBytesSent(long totalBytesSent) {
        this.totalBytesSent = totalBytesSent;
    }

    @Override
    public float getBandwidthIn() {
        return bandwidthIn;
    }

    @Override
    public void setBandwidthIn(float bandwidthIn) {
        this.bandwidthIn = bandwidthIn;
    }

    @Override
    public float getBandwidthOut() {
        return bandwidthOut;
    }

    @Override
    public void setBandwidthOut(float bandwidthOut) {
        this.bandwidthOut = bandwidthOut;
    }

    @Override
    public double getProcessCpuLoad() {
        return processCpuLoad;
    }

    @Override
    public void setProcessCpuLoad(double processCpuLoad) {
        this.processCpuLoad = processCpuLoad;
    }

    @Override
    public long getCommittedMemory() {
        return committedMemory;
    }

    @Override
    public void setCommittedMemory(long committedMemory) {
        this.committedMemory = committedMemory;
    }

    @Override
    public long getMaxHeapSize() {
        return maxHeapSize;
    }

    /**
     * The parameter is named heapSize, but this setter writes maxHeapSize; the heapSize field is
     * assigned only by setHeapSize.
     */
    @Override
    public void setMaxHeapSize(long heapSize) {
        this.maxHeapSize = heapSize;
    }

    @Override
    public long getFreeHeapSize() {
        return freeHeapSize;
    }

    /**
     * Writes freeHeapSize; the parameter leftHeapSize is that same value.
     */
    @Override
    public void setFreeHeapSize(long leftHeapSize) {
        this.freeHeapSize = leftHeapSize;
    }

    @Override
    public long getHeapSize() {
        return heapSize;
    }

    @Override
    public void setHeapSize(long heapSize) {
        this.heapSize = heapSize;
    }

    @Override
    public long getTotalPhysicalMemorySize() {
        return totalPhysicalMemorySize;
    }

    @Override
    public void setTotalPhysicalMemorySize(long totalPhysicalMemorySize) {
        this.totalPhysicalMemorySize = totalPhysicalMemorySize;
    }

    @Override
    public long getRssMemorySize() {
        return rssMemorySize;
    }

    @Override
    public void setRssMemorySize(long rssMemorySize) {
        this.rssMemorySize = rssMemorySize;
    }

    @Override
    public long getOpenFileDescriptorCount() {
        return openFileDescriptorCount;
    }

    @Override
    public void setOpenFileDescriptorCount(long openFileDescriptorCount) {
        this.openFileDescriptorCount = openFileDescriptorCount;
    }

    @Override
    public long getMaxFileDescriptorCount() {
        return maxFileDescriptorCount;
    }

    @Override
    public void setMaxFileDescriptorCount(long maxFileDescriptorCount) {
        this.maxFileDescriptorCount = maxFileDescriptorCount;
    }

    @Override
    public int getThreadsCount() {
        return threadsCount;
    }

    @Override
    public void setThreadsCount(int threadsCount) {
        this.threadsCount = threadsCount;
    }

    @Override
    public long getTotalSpace() {
        return totalSpace;
    }

    @Override
    public void setTotalSpace(long totalSpace) {
        this.totalSpace = totalSpace;
    }

    @Override
    public long getFreeSpace() {
        return freeSpace;
    }

    @Override
    public void setFreeSpace(long freeSpace) {
        this.freeSpace = freeSpace;
    }

    @Override
    public long getUpTime() {
        return upTime;
    }

    @Override
    public void setUpTime(long upTime) {
        this.upTime = upTime;
    }

    /**
     * Returns the field spelled wcsVestion; toString labels it with that same spelling.
     */
    @Override
    public String getWcsVersion() {
        return wcsVestion;
    }

    @Override
    public void setWcsVersion(String wcsVestion) {
        this.wcsVestion = wcsVestion;
    }

    @Override
    public String getClientVersion() { return clientVersion; }

    @Override
    public void setClientVersion(String clientVersion) { this.clientVersion = clientVersion; }

    /**
     * Lists every field in declaration order as name=value and puts single quotes around the two
     * version strings, so a fresh object prints connections=0 through upTime=0, then wcsVestion=''
     * and clientVersion=''.
     */
    @Override
    public String toString() {
        return "NodeStatus{" +
                "connections=" + connections +
                ", mediaPorts=" + mediaPorts +
                ", sipPorts=" + sipPorts +
                ", rtspPorts=" + rtspPorts +
                ", streams=" + streams +
                ", calls=" + calls +
                ", totalBytesReceived=" + totalBytesReceived +
                ", totalBytesSent=" + totalBytesSent +
                ", bandwidthIn=" + bandwidthIn +
                ", bandwidthOut=" + bandwidthOut +
                ", processCpuLoad=" + processCpuLoad +
                ", committedMemory=" + committedMemory +
                ", maxHeapSize=" + maxHeapSize +
                ", freeHeapSize=" + freeHeapSize +
                ", heapSize=" + heapSize +
                ", totalPhysicalMemorySize=" + totalPhysicalMemorySize +
                ", rssMemorySize=" + rssMemorySize +
                ", openFileDescriptorCount=" + openFileDescriptorCount +
                ", maxFileDescriptorCount=" + maxFileDescriptorCount +
                ", threadsCount=" + threadsCount +
                ", totalSpace=" + totalSpace +
                ", freeSpace=" + freeSpace +
                ", upTime=" + upTime +
                ", wcsVestion='" + wcsVestion + '\'' +
                ", clientVersion='" + clientVersion + '\'' +
                '}';
    }

}
