/*
 * Snapshot of one server node's load and resources: counts of connections, ports, streams and
 * calls; traffic totals and bandwidth; CPU, memory, heap, file descriptors, threads and disk
 * space; uptime and versions. Each value is a plain getter and setter pair on primitives or
 * strings.
 */
package com.norvanix.server.commons.rmi.data;

public interface INodeStatus {
    public int getConnections();
    public void setConnections(int connections);

    public int getMediaPorts();
    public void setMediaPorts(int mediaPorts);

    public int getSipPorts();
    public void setSipPorts(int sipPorts);

    public int getRtspPorts();
    public void setRtspPorts(int rtspPorts);

    public int getStreams();
    public void setStreams(int streams);

    public int getCalls();
    public void setCalls(int calls);

    /**
     * Byte totals are long because running traffic counters can exceed the int range.
     */
    public long getTotalBytesReceived();
    public void setTotalBytesReceived(long totalBytesReceived);

    public long getTotalBytesSent();
    public void setTotalBytesSent(long totalBytesSent);

    /**
     * Bandwidth is a float, unlike the integer byte totals above.
     */
    public float getBandwidthIn();
    public void setBandwidthIn(float bandwidthIn);

    public float getBandwidthOut();
    public void setBandwidthOut(float bandwidthOut);

    /**
     * OS total CPU load value (in percentage)
     *
     * @return
     */
    public double getProcessCpuLoad();
    /**
     * Takes the OS CPU load as a percentage, matching its getter.
     */
    public void setProcessCpuLoad(double processCpuLoad);

    public long getCommittedMemory();
    public void setCommittedMemory(long committedMemory);

    /**
     * Max, free and current heap sizes are separate values and are not derived from each other
     * here.
     */
    public long getMaxHeapSize();
    public void setMaxHeapSize(long maxHeapSize);

    public long getFreeHeapSize();
    public void setFreeHeapSize(long freeHeapSize);

    public long getHeapSize();
    public void setHeapSize(long heapSize);

    public long getTotalPhysicalMemorySize();
    public void setTotalPhysicalMemorySize(long totalPhysicalMemorySize);

    public long getRssMemorySize();
    public void setRssMemorySize(long rssMemorySize);

    /**
     * Open and maximum file descriptor counts together show how close the node is to its limit.
     */
    public long getOpenFileDescriptorCount();
    public void setOpenFileDescriptorCount(long openFileDescriptorCount);

    public long getMaxFileDescriptorCount();
    public void setMaxFileDescriptorCount(long maxFileDescriptorCount);

    public int getThreadsCount();
    public void setThreadsCount(int threadsCount);

    /**
     * Total and free disk space are both long byte-scale values.
     */
    public long getTotalSpace();
    public void setTotalSpace(long totalSpace);

    public long getFreeSpace();
    public void setFreeSpace(long freeSpace);

    /**
     * Node uptime, ms
     *
     * @return node uptime
     */
    public long getUpTime();
    /**
     * Uptime is in milliseconds, as the getter states.
     */
    public void setUpTime(long upTime);

    /**
     * WCS version, maven build ID
     *
     * @return version
     */
    public String getWcsVersion();
    public void setWcsVersion(String wcsVersion);

    /**
     * Client version, maven build ID
     * If not set at init time, set by client later
     *
     * @return version
     */
    public String getClientVersion();
    /**
     * May still be unset when the node starts and be filled in later by the client.
     */
    public void setClientVersion(String clientVersion);
}
